/*
 * Wraps one config-string action on the plugin as a no-argument callback. The plugin and config
 * are captured when the object is built, and the action runs only when invoke is called.
 */
package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.jvm.functions.Function0;

public final class SingBoxInvoker implements Function0 {
    public final int kind;
    public final SingBoxPlugin plugin;
    /**
     * config is passed unchanged, including null, to whichever action kind selects.
     */
    public final String config;

    public SingBoxInvoker(SingBoxPlugin plugin, String config, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public final Object invoke() {
        // Kind 0 runs checkConfigAction, 1 runs formatConfigAction; every other value falls
        // through to reloadConfigAction with the same config.
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.checkConfigAction(this.plugin, this.config);
            case 1:
                return SingBoxPlugin.formatConfigAction(this.plugin, this.config);
            default:
                return SingBoxPlugin.reloadConfigAction(this.plugin, this.config);
        }
    }
}
