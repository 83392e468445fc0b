/*
 * Holds the suspended state of the plugin's formatConfig call and resumes it. invokeSuspend stores
 * the incoming result, sets the top bit of state, and calls formatConfig again with a null
 * argument and this continuation.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FormatConfigContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final SingBoxPlugin plugin;

    public FormatConfigContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.plugin.formatConfig(null, this);
    }
}
