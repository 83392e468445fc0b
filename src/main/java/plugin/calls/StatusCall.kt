package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin

class StatusCall(
    private val plugin: SingBoxPlugin,
) {
    /**
     * Takes no arguments and returns whatever plugin.io yields for this ContextInvoker.
     */
    suspend operator fun invoke(): Any? = plugin.io(ContextInvoker(plugin, 1))
}
