package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class StartCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    suspend operator fun invoke(): Any? {
        val config = plugin.requireString(call, "config")
        // An absent or null flag defaults to false, which leaves the memory limit on.
        val disableMemoryLimit = call.a<Boolean?>("disableMemoryLimit") ?: false
        plugin.start(config, disableMemoryLimit)
        return null
    }
}
