package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import coroutines.ResumableLambda;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import functions.StateReducer;

import suspension.CoroutineMarkers;

public final class StopContinuation extends ResumableLambda implements StateReducer {
    public final SingBoxPlugin plugin;

    public StopContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(1, continuation);
        this.plugin = singBoxPlugin;
    }

    /**
     * Runs the body immediately on a fresh copy and always returns null, never the suspension
     * marker.
     */
    @Override
    public final Object reduce(Object obj) {
        ((StopContinuation) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
        return null;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineMarkers.getCOROUTINE_SUSPENDED();
        // A failed resume rethrows here, so stop() is not called.
        ResultKt.throwOnFailure(obj);
        this.plugin.stop();
        return null;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new StopContinuation(this.plugin, continuation);
    }
}
