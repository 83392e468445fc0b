package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import channel.PluginCall;

import collections.EmptyMaps;

import coroutines.ResumableLambda;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import functions.StateReducer;

import suspension.CoroutineMarkers;

public final class SetOptionsContinuation extends ResumableLambda implements StateReducer {
    public final PluginCall call;
    public final SingBoxPlugin plugin;

    public SetOptionsContinuation(SingBoxPlugin singBoxPlugin, PluginCall pluginCall, Continuation continuation) {
        super(1, continuation);
        this.plugin = singBoxPlugin;
        this.call = pluginCall;
    }

    /**
     * Runs the body at once on a fresh copy and always returns null, not the suspension marker.
     */
    @Override
    public final Object reduce(Object obj) {
        ((SetOptionsContinuation) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
        return null;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineMarkers.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        // Non-map arguments fall back to an empty option set.
        Object raw = this.call.arguments;
        Map typed = raw instanceof Map ? (Map) raw : null;
        if (typed == null) {
            // An empty map, never null, reaches setServiceOptions, so a missing or malformed
            // argument clears nothing by exception.
            typed = EmptyMaps.EMPTY;
        }
        // Called synchronously; any exception from it propagates out of invokeSuspend and reduce.
        this.plugin.setServiceOptions(typed);
        return null;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new SetOptionsContinuation(this.plugin, this.call, continuation);
    }
}
