package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import channel.PluginResult;

import java.util.function.Consumer;

public final class IntegerForwarder implements Consumer {
    public final PluginResult target;

    public IntegerForwarder(PluginResult pluginResult) {
        this.target = pluginResult;
    }

    @Override
    public final void accept(Object obj) {
        // obj must be an Integer or null; any other type throws ClassCastException.
        SingBoxPlugin.notifyTileResult(this.target, (Integer) obj);
    }
}
