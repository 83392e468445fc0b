package com.google.android.gms.internal.auth;

import androidx.core.os.TraceCompat;

import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class m_2 {
    /**
     * Turns a group's items into the list of maps the Dart side reads; a null iterator gives an
     * empty list.
     */
    public static Object o(OutboundGroupItemIterator items) {
        ArrayList<Object> list = new ArrayList<>();
        while (items != null && items.hasNext()) {
            OutboundGroupItem item = items.next();
            list.add(MapsKt.mapOf(new Pair("tag", item.getTag()), new Pair("type", item.getType()), new Pair("urlTestTime", item.getURLTestTime()), new Pair("urlTestDelay", item.getURLTestDelay())));
        }
        return list;
    }

    /** Whether system tracing is on, at every API level. */
    public static boolean n() {
        return TraceCompat.isEnabled();
    }

    /** A section name as Trace.beginSection accepts it: at most 127 characters. */
    public static String w(String label) {
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
