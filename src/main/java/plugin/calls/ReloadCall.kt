/*
 * Passes the optional "config" argument to the plugin's reload and answers null; the argument is
 * null when it is absent.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class ReloadCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? {
        val config = call.argument<String?>("config")
        plugin.reload(config)
        return null
    }
}
