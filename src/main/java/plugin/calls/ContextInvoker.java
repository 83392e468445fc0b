/*
 * Defers one of two plugin actions behind a no-argument callback chosen by kind: 0 runs the
 * plugin's initialize check, and any other value reads the last saved configuration through the
 * plugin's context.
 */
package plugin.calls;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.SingBoxPlugin;

import com.lantatra.sing_box.core.LibboxSupport;

import kotlin.jvm.functions.Function0;

public final class ContextInvoker implements Function0 {
    public final int kind;
    public final SingBoxPlugin plugin;

    public ContextInvoker(SingBoxPlugin singBoxPlugin, int kind) {
        this.kind = kind;
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SingBoxPlugin.initializeCheckAction(this.plugin);
            default:
                Context context = this.plugin.context;
                if (context != null) {
                    return LibboxSupport.readLastConfig(context);
                }
                // A context that was never set raises the uninitialized-property exception for
                // "context"; the throw null after it is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
        }
    }
}
