/*
 * Holds the suspended state of the plugin's start call. invokeSuspend stores the incoming result,
 * sets the top bit of state, and calls start again with null, false and this continuation.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {
    /**
     * config and disableMemoryLimit are public slots that this class never reads or writes.
     */
    public String config;
    public boolean disableMemoryLimit;
    public Object result;
    public int state;
    public final SingBoxPlugin plugin;

    public StartContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.plugin.start(null, false, this);
    }
}
