package plugin.calls;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.jvm.functions.Function0;

public final class SingBoxInvoker implements Function0 {
    public final int kind;
    public final SingBoxPlugin plugin;
    public final String name;

    public SingBoxInvoker(SingBoxPlugin singBoxPlugin, String str, int i) {
        this.kind = i;
        this.plugin = singBoxPlugin;
        this.name = str;
    }

    @Override
    public final Object invoke() {
        // Kind 0 runs checkConfigAction, 1 runs formatConfigAction; every other value falls
        // through to reloadConfigAction with the same name.
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.checkConfigAction(this.plugin, this.name);
            case 1:
                return SingBoxPlugin.formatConfigAction(this.plugin, this.name);
            default:
                return SingBoxPlugin.reloadConfigAction(this.plugin, this.name);
        }
    }
}
