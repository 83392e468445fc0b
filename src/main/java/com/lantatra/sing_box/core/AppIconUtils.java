/*
 * Picks an icon resource and a display label for the app, each falling back step by step when a
 * lookup fails or yields nothing.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.res.Resources;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;

import kotlin.text.StringsKt;

public final class AppIconUtils {
    public static int resolveIconResource(Context context, String iconName) {
        if (iconName != null && !StringsKt.isBlank(iconName)) {
            Resources resources = context.getResources();
            // Drawable is tried before mipmap, so a name present in both resolves to the drawable;
            // getIdentifier returns 0 when nothing matches.
            for (String type : new String[]{"drawable", "mipmap"}) {
                int identifier = resources.getIdentifier(iconName, type, context.getPackageName());
                if (identifier != 0) {
                    return identifier;
                }
            }
        }
        // Reached when the name is null, blank or matched neither type; an app without its own
        // icon gets the platform lock drawable.
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.ic_lock_lock;
    }

    public static String getAppLabel(Context context) {
        Object result;
        String label;
        try {
            label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            result = Result.constructor_impl(label);
        } catch (Throwable e) {
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        // Any exception from loading the label becomes a failure here and ends, like a blank
        // label, in the package name.
        if (Result.isFailure_impl(result)) {
            label = null;
        } else {
            label = (String) result;
        }
        if (label != null && !StringsKt.isBlank(label)) {
            return label;
        }
        return context.getPackageName();
    }
}
