package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.res.Resources;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;

import kotlin.text.StringsKt;

public final class AppIconUtils {
    /**
     * A non-blank name is tried as a drawable, then as a mipmap; the first non-zero id wins.
     * Otherwise the app icon is used, or the platform lock icon when the app declares none (0).
     */
    public static int resolveIconResource(Context context, String str) {
        if (str != null && !StringsKt.isBlank(str)) {
            Resources resources = context.getResources();
            for (String type : new String[]{"drawable", "mipmap"}) {
                int identifier = resources.getIdentifier(str, type, context.getPackageName());
                if (identifier != 0) {
                    return identifier;
                }
            }
        }
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.ic_lock_lock;
    }

    /**
     * If loading the label throws, or the label is blank, the package name is returned instead.
     */
    public static String getAppLabel(Context context) {
        Object result;
        String str;
        try {
            str = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            result = Result.constructor_impl(str);
        } catch (Throwable e) {
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        if (Result.isFailure_impl(result)) {
            str = null;
        } else {
            str = (String) result;
        }
        if (str != null && !StringsKt.isBlank(str)) {
            return str;
        }
        String packageName = context.getPackageName();
        return packageName;
    }
}
