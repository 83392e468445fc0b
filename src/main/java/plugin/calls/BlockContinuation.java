package plugin.calls;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import coroutines.ResumableLambda;

import functions.Thunk;
import functions.TwoArgFunction;

import scopes.TaskScope;

import suspension.CoroutineMarkers;

public final class BlockContinuation extends ResumableLambda implements TwoArgFunction {

    public final Thunk block;

    public BlockContinuation(Thunk thunk, Continuation continuation) {
        super(2, continuation);
        this.block = thunk;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineMarkers.getCOROUTINE_SUSPENDED();
        // Rethrows when resumed with a failure, so the block never runs after an error.
        ResultKt.throwOnFailure(obj);
        return this.block.invoke();
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new BlockContinuation(this.block, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call builds a fresh continuation, so one instance can run the block many times;
        // scope must be a TaskScope or the cast throws.
        return ((BlockContinuation) create((TaskScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
