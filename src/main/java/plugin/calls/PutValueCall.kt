/*
 * Reads "key" with requireString and the optional "value", passes both to a PreferenceWriter
 * through the plugin's io, and answers null.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class PutValueCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? {
        val key = plugin.requireString(call, "key")
        val value = call.argument<String?>("value")
        plugin.io(PreferenceWriter(plugin, key, value))
        return null
    }
}
