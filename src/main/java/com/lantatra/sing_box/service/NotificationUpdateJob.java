package com.lantatra.sing_box.service;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import checks.Checks;

import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStateHolder;
import com.lantatra.sing_box.plugin.SessionTask;

import coroutines.SuspendLambdaBase;

import functions.TwoArgFunction;

import intrinsics.CoroutineMarkers;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import notifications.NotificationBuilderWrapper;
import notifications.NotificationManagerWrapper;

import scopes.TaskScope;

/**
 * Runs once start completes. It moves Starting to Started, refreshes the notification and arms
 * screen watching.
 */
public final class NotificationUpdateJob extends SuspendLambdaBase implements TwoArgFunction {

    public final SingBoxVpnService service;

    public NotificationUpdateJob(SingBoxVpnService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NotificationUpdateJob) create((TaskScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new NotificationUpdateJob(service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineMarkers.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        Handler handler = ServiceStateHolder.handler;
        // Only a service still Starting is promoted. If a stop or another transition came first,
        // nothing here runs.
        if (ServiceStateHolder.state.status == ServiceState.Starting) {
            long currentTimeMillis = System.currentTimeMillis();
            ServiceStateHolder.update(new StartedStateTransform(currentTimeMillis));
            NotificationController controller = service.notification;
            if (controller == null) {
                Checks.throwUninitialized("notification");
                throw null;
            }
            if (!controller.stopped) {
                // Drops the cached builder so the rebuilt notification reflects current settings.
                controller.builder = null;
                Object outcome;
                try {
                    NotificationManagerWrapper manager = controller.notificationManager;
                    NotificationBuilderWrapper builder = controller.buildNotification();
                    builder.contentText = NotificationBuilderWrapper.toText(controller.settings.content);
                    manager.notify(null, 23308, builder.build());
                    outcome = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    outcome = Result.constructor_impl(ResultKt.createFailure(e));
                }
                Throwable t = Result.exceptionOrNull_impl(outcome);
                // A failed notify is only logged, and the start still counts as done.
                if (t != null) {
                    Log.v("sing_box", "update notification: " + t.getMessage());
                }
            }
            NotificationController watcherController = service.notification;
            if (watcherController == null) {
                Checks.throwUninitialized("notification");
                throw null;
            }
            SingBoxVpnService owner = watcherController.service;
            // Screen watching needs live updates enabled, no watcher running, and notifications
            // allowed.
            if (watcherController.settings.liveUpdates && watcherController.screenWatcher == null && watcherController.notificationManager.manager.areNotificationsEnabled()) {
                // The receiver is registered only once, and shutdown clears the flag.
                if (!watcherController.receiverRegistered) {
                    ActionReceiver receiver = watcherController.screenReceiver;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.SCREEN_ON");
                    filter.addAction("android.intent.action.SCREEN_OFF");
                    android.support.v4.media.session.b_2.t(owner, receiver, filter, 4);
                    watcherController.receiverRegistered = true;
                }
                PowerManager powerManager = owner.getSystemService(PowerManager.class);
                // Starts now only if the screen is on or the power state is unknown. Otherwise
                // SCREEN_ON starts it later.
                if ((powerManager == null || powerManager.isInteractive()) && watcherController.screenWatcher == null) {
                    SessionTask session = new SessionTask(3, watcherController);
                    session.start(watcherController.scope);
                    watcherController.screenWatcher = session;
                }
            }
            service.updateIdleMode();
        }
        return Unit.INSTANCE;
    }

}
