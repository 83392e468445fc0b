package com.lantatra.sing_box.plugin;

import android.util.Log;

import com.lantatra.sing_box.core.LibboxSupport;
import com.lantatra.sing_box.core.ServiceStateHolder;

import java.util.Map;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Sets up libbox and starts the test; when the stream is no longer listened to,
 * the test is stopped right away, otherwise its stop action is kept for onCancel.
 */
public final class TestStreamTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TestStreamHandler handler;
    public final Map<String, Object> options;

    public TestStreamTask(TestStreamHandler handler, Map<String, Object> options, Continuation continuation) {
        super(2, continuation);
        this.handler = handler;
        this.options = options;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TestStreamTask) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TestStreamTask(this.handler, this.options, continuation);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ResultKt.throwOnFailure(value);
        try {
            LibboxSupport.setup(this.handler.context);
            // The path is chosen at run time: a running service goes through the command client,
            // otherwise the test runs in-process.
            Function0 action = ServiceStateHolder.isRunning() ? this.handler.startSession(this.options) : this.handler.startTest(this.options);
            // If onCancel already cleared the sink, nothing will stop the test later, so its stop
            // action runs here. The check and the store hold the handler's lock, as onCancel does,
            // so a cancel cannot fall between them.
            synchronized (this.handler) {
                if (this.handler.dispatcher.sink != null) {
                    this.handler.pendingCancel = action;
                    action = null;
                }
            }
            if (action != null) {
                Object result;
                // Failures of the stop action are wrapped and dropped.
                try {
                    result = Result.constructor_impl(action.invoke());
                } catch (Throwable th) {
                    result = Result.constructor_impl(ResultKt.createFailure(th));
                }
            }
        } catch (Exception e) {
            Log.w("sing_box", "test stream", e);
            this.handler.fail(LibboxSupport.describeError(e));
        }
        return Unit.INSTANCE;
    }
}
