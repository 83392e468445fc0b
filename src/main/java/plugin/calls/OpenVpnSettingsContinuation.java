/*
 * Runs the plugin's openVpnSettings as a one-argument suspending lambda. invoke creates a fresh
 * copy bound to the given continuation and runs it at once with Unit. invokeSuspend rethrows a
 * failed result, calls openVpnSettings synchronously and returns null.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class OpenVpnSettingsContinuation extends SuspendLambda implements Function1<Object, Object> {
    public final SingBoxPlugin plugin;

    public OpenVpnSettingsContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(1, continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invoke(Object continuation) {
        ((OpenVpnSettingsContinuation) create((Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        // invoke returns null whatever openVpnSettings does, because invokeSuspend has no
        // suspension point; an exception still propagates.
        return null;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        this.plugin.openVpnSettings();
        return null;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new OpenVpnSettingsContinuation(this.plugin, continuation);
    }
}
