/*
 * Supplies one value on demand, chosen by kind: the libbox version through the plugin (0) or
 * directly from Libbox (1), a Handler on a new background thread (2), a network request (3), or a
 * new Store for any other kind.
 */
package plugin.calls;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.jvm.functions.Function0;

import io.nekohasekai.libbox.Libbox;

import store.Store;

public final class ServiceFactory implements Function0 {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.getLibboxVersion();
            case 1:
                return Libbox.version();
            case 2:
                HandlerThread handlerThread = new HandlerThread("sing-box-network");
                handlerThread.start();
                // getLooper waits until the started thread has prepared its looper, so the Handler
                // is bound to that thread.
                Looper looper = handlerThread.getLooper();
                return new Handler(looper);
            case 3:
                // Matches only networks that have internet access and are not restricted.
                return new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
            default:
                return new Store();
        }
    }
}
