package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin

class LastConfigCall(
    private val plugin: SingBoxPlugin,
) {
    /**
     * Takes no arguments and returns the last saved config, as getLastConfig does.
     */
    suspend operator fun invoke(): Any? = plugin.io(ContextInvoker(plugin, 1))
}
