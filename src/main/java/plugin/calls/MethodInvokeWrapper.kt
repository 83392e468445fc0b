/*
 * Bridges a suspending call to a Flutter method result, turning a thrown exception into an error
 * reply instead of letting it escape.
 */
package plugin.calls

import android.util.Log
import com.lantatra.sing_box.core.LibboxSupport
import com.lantatra.sing_box.core.ServiceException
import io.flutter.plugin.common.MethodChannel

// Runs a call and reports its value or failure to the method result.
class MethodInvokeWrapper(
    private val result: MethodChannel.Result,
    private val next: suspend () -> Any?,
) {
    suspend operator fun invoke() {
        try {
            result.success(next())
        } catch (err: ServiceException) {
            result.error(err.errorCode, err.message, null)
        } catch (err: Exception) {
            Log.e("sing_box", "method call failed", err)
            result.error("INTERNAL", LibboxSupport.describeError(err), null)
        }
    }
}
