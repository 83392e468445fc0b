/*
 * Holds the suspended state of the plugin's initialize call. invokeSuspend stores the incoming
 * result, sets the top bit of state, and re-enters initialize with a null argument and this
 * continuation.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.Pair;

public final class InitializeContinuation extends ContinuationImpl {
    /**
     * ruleSets, ruleSetsCopy and tag are public slots that this class never reads or writes
     * itself.
     */
    public Pair[] ruleSets;
    public Pair[] ruleSetsCopy;
    public String tag;
    public Object result;
    public int state;
    public final SingBoxPlugin plugin;

    public InitializeContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.plugin.initialize(null, this);
    }
}
