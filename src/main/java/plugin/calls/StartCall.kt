/*
 * Starts the plugin with the call's "config" string and a memory-limit flag, then answers null.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class StartCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? {
        val config = plugin.requireString(call, "config")
        // A missing or null flag counts as false.
        val disableMemoryLimit = call.argument<Boolean?>("disableMemoryLimit") ?: false
        plugin.start(config, disableMemoryLimit)
        return null
    }
}
