/*
 * Handles broadcasts for one of two owners, chosen by kind. With kind 0 the target is a
 * NotificationController, and screen-on and screen-off broadcasts start or stop its screenWatcher
 * session. With any other kind the target is a WebViewActivity, which is finished when a "close
 * action" broadcast arrives. The controller's fields are read and written directly, so this
 * receiver shares that state with NotificationController.
 */
package com.lantatra.sing_box.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.core.CommandSession;
import com.lantatra.sing_box.plugin.MultiStreamHandler;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class ActionReceiver extends BroadcastReceiver {

    /**
     * Selects the branch in onReceive and fixes the runtime type target must have; a mismatched
     * pair fails with a ClassCastException on the first broadcast.
     */
    public final int kind;
    public final Object target;

    public ActionReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(context, "context");
                    Intrinsics.checkNotNullParameter(intent, "intent");
                    NotificationController controller = (NotificationController) this.target;
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case Intent.ACTION_SCREEN_ON:
                                // A stopped controller gets no new session, and an existing
                                // session is kept, so repeated screen-on broadcasts never start a
                                // second one.
                                if (!controller.stopped) {
                                    if (controller.screenWatcher == null) {
                                        MultiStreamHandler session = new MultiStreamHandler(3, controller);
                                        session.start(controller.scope);
                                        controller.screenWatcher = session;
                                    }
                                }
                                break;
                            case Intent.ACTION_SCREEN_OFF:
                                // Read into a local so the null check and the stop call use the
                                // same reference; the field is cleared even when it was already
                                // null.
                                CommandSession screenWatcherSnapshot = controller.screenWatcher;
                                if (screenWatcherSnapshot != null) {
                                    screenWatcherSnapshot.stop();
                                }
                                controller.screenWatcher = null;
                                break;
                        }
                    }
                    return;
                }
            default:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                }
                return;
        }
    }

}
