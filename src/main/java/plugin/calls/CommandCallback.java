package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.plugin.common.MethodCall;

import android.os.Handler;

import kotlin.jvm.functions.Function1;

import io.nekohasekai.libbox.CommandClient;

import kotlin.Unit;

/**
 * Cases 0 to 4 need owner to be a SingBoxPlugin, request a MethodCall and client a CommandClient;
 * otherwise the casts throw ClassCastException.
 */
public final class CommandCallback implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object request;

    public CommandCallback(Object owner, int kind, Object request) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object invoke(Object client) {
        // kind selects which plugin action runs with the command client.
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.closeConnectionAction((SingBoxPlugin) this.owner, (MethodCall) this.request, (CommandClient) client);
            case 1:
                return SingBoxPlugin.setGroupExpandAction((SingBoxPlugin) this.owner, (MethodCall) this.request, (CommandClient) client);
            case 2:
                return SingBoxPlugin.selectOutboundAction((SingBoxPlugin) this.owner, (MethodCall) this.request, (CommandClient) client);
            case 3:
                return SingBoxPlugin.urlTestAction((SingBoxPlugin) this.owner, (MethodCall) this.request, (CommandClient) client);
            case 4:
                return SingBoxPlugin.setClashModeAction((SingBoxPlugin) this.owner, (MethodCall) this.request, (CommandClient) client);
            // Every kind above 4 expects a Handler owner and a Runnable request; it removes the
            // pending task and ignores the throwable.
            default:
                Handler handler = (Handler) this.owner;
                Runnable task = (Runnable) this.request;
                handler.removeCallbacks(task);
                return Unit.INSTANCE;
        }
    }
}
