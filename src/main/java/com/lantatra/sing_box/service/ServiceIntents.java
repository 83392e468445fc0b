/*
 * Builds the intents that control SingBoxVpnService: a stop broadcast action tied to the calling
 * package, and an explicit start request.
 */
package com.lantatra.sing_box.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

public final class ServiceIntents {

    /**
     * Broadcast action that stops the service, scoped to this package.
     */
    public static String getStopAction(Context context) {
        // For example, package com.example.app gives "com.example.app.sing_box.STOP".
        return Intrinsics.stringPlus(context.getPackageName(), ".sing_box.STOP");
    }

    public static void startService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, SingBoxVpnService.class).setAction("com.lantatra.sing_box.action.START");
        Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
        Context appContext = context.getApplicationContext();
        // From Android O, starting a service from the background needs startForegroundService,
        // after which the service must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(appContext, intent);
        } else {
            appContext.startService(intent);
        }
    }

}
