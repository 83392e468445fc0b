package plugin.calls

import com.lantatra.sing_box.SingBoxPlugin
import io.flutter.plugin.common.MethodCall

class GetValueCall(
    private val plugin: SingBoxPlugin,
    private val call: MethodCall,
) {
    /**
     * Returns the stored string under the call's "key", as storageRead does.
     */
    suspend operator fun invoke(): Any? = plugin.io(PreferenceReader(plugin, 1, call))
}
