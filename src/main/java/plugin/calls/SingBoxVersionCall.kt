package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin

class SingBoxVersionCall(
    private val plugin: SingBoxPlugin,
) {
    /**
     * Takes no arguments and returns the core version, as getSingBoxVersion does.
     */
    suspend operator fun invoke(): Any? = plugin.io(ServiceFactory(1))
}
