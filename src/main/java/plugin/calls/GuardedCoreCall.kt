/*
 * Wraps another call so that it runs through the plugin's io only while the service state reports
 * running.
 */
package plugin.calls

import handlers.ServiceRequest
import com.lantatra.sing_box.SingBoxPlugin
import com.lantatra.sing_box.core.LibboxSupport
import com.lantatra.sing_box.core.ServiceStateHolder

class GuardedCoreCall(
    private val plugin: SingBoxPlugin,
    private val next: suspend () -> Any?,
) {
    suspend operator fun invoke(): Any? {
        // Refuses the call while the service is not running
        if (!ServiceStateHolder.isRunning()) {
            throw LibboxSupport.notRunningError()
        }
        // The value of next is not passed back, so the caller always gets null.
        plugin.io(ServiceRequest(2, next))
        return null
    }
}
