package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.lantatra.sing_box.core.LibboxSupport;
import com.lantatra.sing_box.service.ServiceIntents;

/**
 * Boot work (kind 4): starts the VPN again when startOnBoot is set, it was running before, a
 * config is saved and VPN consent is given. The broadcast is finished in every case.
 */
public final class TaskRunnable implements Runnable {
    public final Context context;
    public final String action;
    public final BroadcastReceiver receiver;
    public final BroadcastReceiver.PendingResult pending;
    public final int kind;

    public TaskRunnable(Context context, String action, BroadcastReceiver receiver, BroadcastReceiver.PendingResult pending, int kind) {
        this.context = context;
        this.action = action;
        this.receiver = receiver;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
            if (preferences.getBoolean("startOnBoot", false) && preferences.getBoolean("wasRunning", false)
                    && LibboxSupport.readLastConfig(context) != null && VpnService.prepare(context) == null) {
                ServiceIntents.startService(context);
            }
        } catch (Throwable e) {
            Log.w("sing_box", "start on " + action, e);
        } finally {
            pending.finish();
        }
    }
}
