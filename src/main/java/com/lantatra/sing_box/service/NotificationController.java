/*
 * Owns the service's ongoing notification and the screen-driven watcher session. buildNotification
 * assembles a NotificationCompat.Builder from settings and caches it; NotificationUpdateJob clears
 * that cache and reposts. ActionReceiver starts or stops screenWatcher on screen broadcasts while
 * stopped is false. shutdown marks the controller stopped, ends the watcher, unregisters the
 * screen receiver and removes the foreground notification.
 */
package com.lantatra.sing_box.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.core.AppIconUtils;
import com.lantatra.sing_box.core.CommandSession;
import com.lantatra.sing_box.core.NotificationOptions;
import com.lantatra.sing_box.plugin.MultiStreamHandler;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kotlinx.coroutines.CoroutineScope;

public final class NotificationController {

    /**
     * Cache for buildNotification; set it to null to make the next call rebuild from the current
     * settings.
     */
    public NotificationCompat.Builder builder;
    public MultiStreamHandler screenWatcher;
    /**
     * Tracks whether screenReceiver is registered with the service, so shutdown unregisters it
     * only once.
     */
    public boolean receiverRegistered;
    public final SingBoxVpnService service;
    public final CoroutineScope scope;
    public final NotificationManagerCompat notificationManager;
    public NotificationOptions settings;
    /**
     * Starts true, so screen-on broadcasts start no watcher until something sets it to false.
     */
    public volatile boolean stopped;
    public final ActionReceiver screenReceiver;

    public NotificationController(SingBoxVpnService service, CoroutineScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        this.service = service;
        this.scope = scope;
        this.notificationManager = NotificationManagerCompat.from(service);
        this.settings = new NotificationOptions();
        this.stopped = true;
        this.screenReceiver = new ActionReceiver(0, this);
    }

    public final void shutdown() {
        // Set first, so a screen-on broadcast handled during shutdown sees the controller as
        // stopped and starts no new watcher.
        this.stopped = true;
        CommandSession screenWatcherSnapshot = this.screenWatcher;
        if (screenWatcherSnapshot != null) {
            screenWatcherSnapshot.stop();
        }
        this.screenWatcher = null;
        // Failures while unregistering are ignored, and the flag is still cleared.
        if (this.receiverRegistered) {
            try {
                this.service.unregisterReceiver(this.screenReceiver);
                Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable th) {
                Result.constructor_impl(ResultKt.createFailure(th));
            }
            this.receiverRegistered = false;
        }
        // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground status.
        this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    public final NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder = this.builder;
        if (builder != null) {
            return builder;
        }
        String title = this.settings.title;
        // Falls back to the app label when the settings give no title.
        if (title == null) {
            title = AppIconUtils.getAppLabel(this.service);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.service, this.settings.channelId);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(AppIconUtils.resolveIconResource(this.service, this.settings.icon));
        notificationBuilder.setCategory("service");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once instead of
        // deferring it.
        notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        Intent launch = this.service.getPackageManager().getLaunchIntentForPackage(this.service.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // Tapping the notification brings the app's launch activity forward; if the package has no
        // launch intent, no content intent is set.
        PendingIntent launchPendingIntent = launch == null ? null : PendingIntent.getActivity(this.service, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (launchPendingIntent != null) {
            notificationBuilder.setContentIntent(launchPendingIntent);
        }
        // The stop button is offered only when the settings allow it and the service is not in
        // lockdown; it sends a broadcast restricted to this package.
        if (this.settings.showStopAction && !this.service.isLockdown$sing_box_release()) {
            Intent stopIntent = new Intent(ServiceIntents.getStopAction(this.service)).setPackage(this.service.getPackageName());
            Intrinsics.checkNotNullExpressionValue(stopIntent, "setPackage(...)");
            String stopActionTitle = this.settings.stopActionTitle;
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this.service, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(null, stopActionTitle, stopPendingIntent).build();
            notificationBuilder.addAction(stopAction);
        }
        this.builder = notificationBuilder;
        return notificationBuilder;
    }

}
