package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class FormatConfigCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    suspend operator fun invoke(): Any? {
        val config = plugin.requireString(call, "config")
        // Unlike the config check, the formatted result is returned to the caller.
        return plugin.formatConfig(config)
    }
}
