package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class ReloadCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    suspend operator fun invoke(): Any? {
        // Unlike start, config is optional here, and null is passed to reload as is.
        val config = call.a<String?>("config")
        plugin.reload(config)
        return null
    }
}
