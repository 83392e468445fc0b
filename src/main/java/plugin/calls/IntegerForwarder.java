package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.plugin.common.MethodChannel;

import java.util.function.Consumer;

public final class IntegerForwarder implements Consumer {
    public final MethodChannel.Result target;

    public IntegerForwarder(MethodChannel.Result pluginResult) {
        this.target = pluginResult;
    }

    @Override
    public final void accept(Object result) {
        // result must be an Integer or null; any other type throws ClassCastException.
        SingBoxPlugin.notifyTileResult(this.target, (Integer) result);
    }
}
