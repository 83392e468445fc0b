/*
 * Reads the "config" string argument and returns whatever the plugin's formatConfig yields for it
 * as the method's result.
 */
package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class FormatConfigCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    suspend operator fun invoke(): Any? {
        val config = plugin.requireString(call, "config")
        return plugin.formatConfig(config)
    }
}
