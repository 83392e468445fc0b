package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import f2.n_2

class InitializeCall(
    private val plugin: SingBoxPlugin,
    private val call: n_2,
) {
    /**
     * Calls initialize directly rather than through plugin.io, and returns its result.
     */
    suspend operator fun invoke(): Any? = plugin.initialize(call)
}
