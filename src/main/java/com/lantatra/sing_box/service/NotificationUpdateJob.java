/*
 * Coroutine body that completes a pending start. When the shared service state is Starting, it
 * switches the state to Started with the current time and refreshes the notification. It then sets
 * up the screen-driven watcher when traffic display is on, and finally calls updateIdleMode. In
 * any other state it does nothing, so a late or repeated run leaves the service untouched. It
 * reads the service's notification controller and fails if that property was never initialised.
 */
package com.lantatra.sing_box.service;

import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.core.ServiceStateHolder;
import com.lantatra.sing_box.plugin.MultiStreamHandler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class NotificationUpdateJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final SingBoxVpnService service;

    public NotificationUpdateJob(SingBoxVpnService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each run gets a fresh instance from create and starts with Unit, so no state carries
        // over between runs.
        return ((NotificationUpdateJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new NotificationUpdateJob(service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        if (ServiceStateHolder.state.status == ServiceState.Starting) {
            long currentTimeMillis = System.currentTimeMillis();
            // The timestamp is taken once here and becomes the start time recorded in the Started
            // state.
            ServiceStateHolder.updateState(new StartedStateTransform(currentTimeMillis));
            NotificationController controller = service.notification;
            if (controller == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notification");
                throw null;
            }
            // A stopped controller keeps its notification as it is. Otherwise the cached builder
            // is dropped so the rebuild picks up the current settings, and the content text is
            // added on top.
            if (!controller.stopped) {
                controller.builder = null;
                Object outcome;
                try {
                    NotificationManagerCompat manager = controller.notificationManager;
                    NotificationCompat.Builder builder = controller.buildNotification();
                    builder.setContentText(controller.settings.content);
                    manager.notify(null, 23308, builder.build());
                    outcome = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    outcome = Result.constructor_impl(ResultKt.createFailure(e));
                }
                // Any failure while building or posting is logged at verbose level and does not
                // stop the rest of the start.
                Throwable t = Result.exceptionOrNull_impl(outcome);
                if (t != null) {
                    Log.v("sing_box", "update notification: " + t.getMessage());
                }
            }
            NotificationController watcherController = service.notification;
            if (watcherController == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notification");
                throw null;
            }
            SingBoxVpnService owner = watcherController.service;
            // The watcher is set up only when traffic display is enabled, none is running yet and
            // notifications are enabled for the app.
            if (watcherController.settings.showTraffic && watcherController.screenWatcher == null && watcherController.notificationManager.areNotificationsEnabled()) {
                // Registered once per controller and not exported; screen-on and screen-off are
                // system broadcasts, so they still reach it.
                if (!watcherController.receiverRegistered) {
                    ActionReceiver receiver = watcherController.screenReceiver;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.SCREEN_ON");
                    filter.addAction("android.intent.action.SCREEN_OFF");
                    ContextCompat.registerReceiver(owner, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                    watcherController.receiverRegistered = true;
                }
                PowerManager powerManager = owner.getSystemService(PowerManager.class);
                // The session starts now only if the screen is on or the power state is unknown;
                // otherwise the next screen-on broadcast starts it through ActionReceiver.
                if ((powerManager == null || powerManager.isInteractive()) && watcherController.screenWatcher == null) {
                    MultiStreamHandler session = new MultiStreamHandler(3, watcherController);
                    session.start(watcherController.scope);
                    watcherController.screenWatcher = session;
                }
            }
            service.updateIdleMode();
        }
        return Unit.INSTANCE;
    }

}
