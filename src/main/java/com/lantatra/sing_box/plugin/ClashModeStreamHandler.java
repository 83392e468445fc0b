package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import java.util.List;

import s2.r_2;

public final class ClashModeStreamHandler extends CommandSession {
    public final EventStreamHandler owner;

    /**
     * Last list from onGroupSelected, kept volatile so a later onDebugMessage sees it. Holds
     * s2.o_2.f until the first selection.
     */
    public volatile Object modes;

    public ClashModeStreamHandler(EventStreamHandler eventStreamHandler) {
        super(3, true);
        this.owner = eventStreamHandler;
        this.modes = s2.o_2.f;
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onDebugMessage(String current) {
        // Reports the new current mode together with the most recently cached mode list.
        this.owner.sink.send(r_2.L(new r2.c_2("modes", this.modes), new r2.c_2("current", current)));
    }

    @Override // com.lantatra.sing_box.core.CommandSession
    public void onGroupSelected(String current, List modes) {
        this.modes = modes;
        this.owner.sink.send(r_2.L(new r2.c_2("modes", modes), new r2.c_2("current", current)));
    }
}
