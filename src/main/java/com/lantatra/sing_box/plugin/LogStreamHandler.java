package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;
import com.lantatra.sing_box.core.CoreDefaults;

import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Streams engine logs to the Flutter log screen, which receives:
 * - {type:clear}                      — sent when connected
 * - {type:logs, reset:bool, entries}  — reset is true for the first batch and the first after a session ends
 * - {type:defaultLevel, level:int}    — default log level
 */
public final class LogStreamHandler extends CommandSession {
    public final EventStreamHandler owner;
    /**
     * Starts true so the first batch after construction is marked reset; volatile so a reset set
     * by onLogsCleared is seen by the thread that delivers logs.
     */
    public volatile boolean resetPending = true;

    public LogStreamHandler(EventStreamHandler owner) {
        super(0, false);
        this.owner = owner;
    }

    @Override
    public final void onConnected() {
        owner.dispatcher.send(Collections.singletonMap("type", "clear"));
    }

    @Override
    public final void onLogsCleared() {
        resetPending = true;
    }

    @Override
    public final void onLogLevel(int defaultLogLevel) {
        owner.dispatcher.send(MapsKt.mapOf(
                new Pair("type", "defaultLevel"),
                new Pair("level", defaultLogLevel)));
    }

    @Override
    public final void onLogs(LogIterator iterator) {
        // Math.max guards a negative len(), which ArrayList would reject with
        // IllegalArgumentException.
        ArrayList<Object> entries = new ArrayList<>(Math.max(0, iterator.len()));
        LogEntry entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            // Null entries are skipped, so the list may end up shorter than len().
            if (entry == null) {
                continue;
            }
            String message = entry.getMessage();
            if (message == null) {
                // A null message becomes an empty string, so every entry carries a string message.
                message = "";
            }
            // Strip escape sequences when the message contains an ESC character.
            if (message.indexOf(27, 0) >= 0) {
                message = CoreDefaults.escapes.pattern.matcher(message).replaceAll("");
            }
            entries.add(MapsKt.mapOf(new Pair("level", entry.getLevel()), new Pair("message", message)));
        }
        // Consume the flag: only one batch per reset request carries reset=true, and a batch with
        // no entries is still sent and still consumes it.
        boolean reset = resetPending;
        resetPending = false;
        owner.dispatcher.send(MapsKt.mapOf(
                new Pair("type", "logs"),
                new Pair("reset", reset),
                new Pair("entries", entries)));
    }
}
