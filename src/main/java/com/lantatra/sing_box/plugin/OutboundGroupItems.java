package com.lantatra.sing_box.plugin;

import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class OutboundGroupItems {
    /**
     * Turns a group's items into the list of maps the Dart side reads; a null iterator gives an
     * empty list.
     */
    public static Object toList(OutboundGroupItemIterator items) {
        ArrayList<Object> list = new ArrayList<>();
        while (items != null && items.hasNext()) {
            OutboundGroupItem item = items.next();
            list.add(MapsKt.mapOf(new Pair("tag", item.getTag()), new Pair("type", item.getType()), new Pair("urlTestTime", item.getURLTestTime()), new Pair("urlTestDelay", item.getURLTestDelay())));
        }
        return list;
    }
}
