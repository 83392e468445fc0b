package com.lantatra.sing_box.example;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

/**
 * Plays the system's prompt of StatusBarManager.requestAddTileService, which Robolectric leaves
 * to the host: the user's answer is set beforehand (2 added, 1 already added, 0 declined).
 */
@Implements(StatusBarManager.class)
public class ShadowTileRequest extends ShadowStatusBarManager {
    public static volatile int answer = 2;
    public static volatile CharSequence lastLabel;

    @Implementation
    protected void requestAddTileService(ComponentName component, CharSequence label, Icon icon, Executor executor, Consumer<Integer> callback) {
        lastLabel = label;
        executor.execute(() -> callback.accept(answer));
    }
}
