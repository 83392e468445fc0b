package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class ForwardCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    /**
     * Passes the whole call through plugin.io and returns its result unchanged.
     */
    suspend operator fun invoke(): Any? = plugin.io(PreferenceReader(plugin, 1, call))
}
