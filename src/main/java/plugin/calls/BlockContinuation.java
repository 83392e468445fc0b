/*
 * Wraps a no-argument block as a two-argument suspending lambda so it can run inside a coroutine
 * scope. invoke goes through create and then straight into invokeSuspend with Unit. invokeSuspend
 * rethrows a failed result and otherwise returns whatever the block returns, with no suspension
 * point in between.
 */
package plugin.calls;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class BlockContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Function0 block;

    public BlockContinuation(Function0 block, Continuation continuation) {
        super(2, continuation);
        this.block = block;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        return this.block.invoke();
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Only the block is carried into the new instance; the value argument is ignored.
        return new BlockContinuation(this.block, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call builds a fresh continuation, so one instance can run the block many times;
        // scope must be a CoroutineScope or the cast throws.
        return ((BlockContinuation) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
