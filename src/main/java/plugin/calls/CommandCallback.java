package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import channel.PluginCall;

import dispatch.LooperExecutor;

import functions.StateReducer;

import io.nekohasekai.libbox.CommandClient;

import kotlin.Unit;

import tasks.ResumeTask;

/**
 * Cases 0 to 4 need owner to be a SingBoxPlugin, request a PluginCall and obj a CommandClient;
 * otherwise the casts throw ClassCastException.
 */
public final class CommandCallback implements StateReducer {
    public final int kind;
    public final Object owner;
    public final Object request;

    public CommandCallback(Object owner, int kind, Object request) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object reduce(Object obj) {
        // kind selects which plugin action runs with the command client.
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.closeConnectionAction((SingBoxPlugin) this.owner, (PluginCall) this.request, (CommandClient) obj);
            case 1:
                return SingBoxPlugin.setGroupExpandAction((SingBoxPlugin) this.owner, (PluginCall) this.request, (CommandClient) obj);
            case 2:
                return SingBoxPlugin.selectOutboundAction((SingBoxPlugin) this.owner, (PluginCall) this.request, (CommandClient) obj);
            case 3:
                return SingBoxPlugin.urlTestAction((SingBoxPlugin) this.owner, (PluginCall) this.request, (CommandClient) obj);
            case 4:
                return SingBoxPlugin.setClashModeAction((SingBoxPlugin) this.owner, (PluginCall) this.request, (CommandClient) obj);
            // Every kind above 4 expects a LooperExecutor owner and a ResumeTask request; it
            // removes the pending task and ignores the throwable.
            default:
                LooperExecutor executor = (LooperExecutor) this.owner;
                ResumeTask task = (ResumeTask) this.request;
                Throwable cause = (Throwable) obj;
                executor.handler.removeCallbacks(task);
                return Unit.INSTANCE;
        }
    }
}
