package com.lantatra.sing_box.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tasks.TaskRunnable;

/**
 * Receives boot and package-replaced broadcasts and hands the work to a background thread instead
 * of running it on the main thread.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only boot completion and app replacement start the work; any other action, including
        // null, returns without calling goAsync.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        final PendingResult pending = goAsync();
        // The work runs off the main thread; the pending result keeps the broadcast alive until it finishes.
        new Thread(new TaskRunnable(context, action, this, pending, 4), "sing-box-boot").start();
    }
}
