package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ClashModeStreamHandler extends CommandSession {
    public final EventStreamHandler owner;

    /**
     * Last list from onClashModes, kept volatile so a later onClashMode sees it. Holds the empty list
     * until the first selection.
     */
    public volatile Object modes;

    public ClashModeStreamHandler(EventStreamHandler owner) {
        super(3, true);
        this.owner = owner;
        this.modes = CollectionsKt.emptyList();
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onClashMode(String current) {
        // Reports the new current mode together with the most recently cached mode list.
        this.owner.dispatcher.send(MapsKt.mapOf(new Pair("modes", this.modes), new Pair("current", current)));
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onClashModes(String current, List modes) {
        this.modes = modes;
        this.owner.dispatcher.send(MapsKt.mapOf(new Pair("modes", modes), new Pair("current", current)));
    }
}
