/*
 * Forwards the whole method call to the plugin's initialize and returns its value unchanged.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class InitializeCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? = plugin.initialize(call)
}
