package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class PutValueCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    suspend operator fun invoke(): Any? {
        val key = plugin.requireString(call, "key")
        // Unlike key, value is optional: a missing or null value is passed on as null.
        val value = call.a<String?>("value")
        plugin.io(PreferenceWriter(plugin, key, value))
        return null
    }
}
