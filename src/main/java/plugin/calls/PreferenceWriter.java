/*
 * Writes or deletes one string entry in the plugin's private sing_box preferences when invoked.
 * Key and value are fixed at construction. invoke looks up the plugin's context, opens the
 * preferences, edits, applies and returns Unit.
 */
package plugin.calls;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class PreferenceWriter implements Function0 {
    public final String key;
    public final SingBoxPlugin plugin;
    public final String value;

    public PreferenceWriter(SingBoxPlugin singBoxPlugin, String key, String value) {
        this.plugin = singBoxPlugin;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Context context = this.plugin.context;
        if (context == null) {
            // An unset context throws the uninitialized-property exception before any preferences
            // are opened.
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        // Going through the application context keeps one private preferences file whatever
        // context the plugin holds.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("sing_box", Context.MODE_PRIVATE);
        // A null key throws here, before an editor is created.
        Intrinsics.checkNotNullParameter(this.key, "key");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value deletes the entry.
        if (this.value == null) {
            editor.remove(this.key);
        } else {
            editor.putString(this.key, this.value);
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so invoke does not wait for the disk.
        editor.apply();
        return Unit.INSTANCE;
    }
}
