package plugin.calls;

import android.content.Context;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function0;

/**
 * Reads what a method call asks for. Kind 1 answers the string stored under the call's "key" in
 * the private "sing_box" preferences, the file that PreferenceWriter writes, or null.
 */
public final class PreferenceReader implements Function0 {
    public final SingBoxPlugin plugin;
    public final int kind;
    public final MethodCall call;

    public PreferenceReader(SingBoxPlugin plugin, int kind, MethodCall call) {
        this.plugin = plugin;
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        String key = plugin.requireString(call, "key");
        return plugin.context.getApplicationContext().getSharedPreferences("sing_box", Context.MODE_PRIVATE).getString(key, null);
    }
}
