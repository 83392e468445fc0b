/*
 * Passes the call's "config" string to the plugin's checkConfig and answers null, so the caller
 * learns only whether it completed.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class CheckConfigCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? {
        val config = plugin.requireString(call, "config")
        plugin.checkConfig(config)
        return null
    }
}
