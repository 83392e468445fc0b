/*
 * Holds the suspended state of the plugin's reload call. invokeSuspend stores the incoming result,
 * sets the top bit of state, and calls reload again with a null argument and this continuation.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReloadContinuation extends ContinuationImpl {
    /**
     * config is a public slot that this class never reads or writes.
     */
    public String config;
    public Object result;
    public int state;
    public final SingBoxPlugin plugin;

    public ReloadContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.plugin.reload(null, this);
    }
}
