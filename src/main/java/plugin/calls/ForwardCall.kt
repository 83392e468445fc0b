package plugin.calls

import M.ArgumentRequest
import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class ForwardCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    /**
     * Passes the whole call through plugin.io and returns its result unchanged.
     */
    suspend operator fun invoke(): Any? = plugin.io(ArgumentRequest(plugin, 1, call))
}
