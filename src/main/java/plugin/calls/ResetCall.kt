package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin

class ResetCall(
    private val plugin: SingBoxPlugin,
) {
    /**
     * Takes no arguments and returns whatever plugin.io gives for a new ServiceFactory.
     */
    suspend operator fun invoke(): Any? = plugin.io(ServiceFactory(1))
}
