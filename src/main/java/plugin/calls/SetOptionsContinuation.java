/*
 * Passes the arguments of a Flutter method call to the plugin's setServiceOptions as a
 * one-argument suspending lambda. invoke creates a fresh copy bound to the given continuation,
 * runs it at once with Unit and returns null. invokeSuspend rethrows a failed result, reads the
 * call's arguments as a map, and hands that map to the plugin.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.plugin.common.MethodCall;

import kotlin.collections.MapsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SetOptionsContinuation extends SuspendLambda implements Function1<Object, Object> {
    public final MethodCall call;
    public final SingBoxPlugin plugin;

    public SetOptionsContinuation(SingBoxPlugin singBoxPlugin, MethodCall methodCall, Continuation continuation) {
        super(1, continuation);
        this.plugin = singBoxPlugin;
        this.call = methodCall;
    }

    @Override
    public final Object invoke(Object continuation) {
        ((SetOptionsContinuation) create((Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        return null;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // Non-map arguments fall back to an empty option set.
        Object arguments = this.call.arguments;
        // For example, a List argument, a String argument or null all lead to the empty map
        // instead of a cast error.
        Map options = arguments instanceof Map ? (Map) arguments : null;
        if (options == null) {
            options = MapsKt.emptyMap();
        }
        // Called synchronously; any exception from it propagates out of invokeSuspend.
        this.plugin.setServiceOptions(options);
        return null;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        // The copy keeps the same plugin and call, so every invocation applies the same arguments.
        return new SetOptionsContinuation(this.plugin, this.call, continuation);
    }
}
