/*
 * Receives callbacks from the libbox command client and forwards each to the owning
 * CommandSession, but only while the epoch this handler was built with is still current for that
 * session, so callbacks from a replaced client do nothing. Each forwarding callback turns awkward
 * input into harmless calls: null iterators or messages are skipped, null mode strings become
 * empty, and any exception thrown by the session is logged as a warning tagged with the session's
 * command type instead of propagating back into libbox. A disconnect instead signals two channels,
 * this handler's own and the session's event channel.
 */
package com.lantatra.sing_box.core;

import android.util.Log;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.channels.Channel;

final class CommandSessionHandler implements CommandClientHandler {
    /**
     * Passed to isCurrentSession on every callback; when that returns false the callback does
     * nothing at all.
     */
    private final long epoch;
    /**
     * Signalled on each disconnect that passes the epoch check; offer does not suspend, so the
     * libbox callback never waits on it.
     */
    private final Channel<Unit> disconnected;
    final CommandSession session;

    public CommandSessionHandler(CommandSession session, long epoch, Channel<Unit> disconnected) {
        this.session = session;
        this.epoch = epoch;
        this.disconnected = disconnected;
    }

    // Runs the action only while this handler belongs to the current session, logging failures.
    private final void ifActive(Function0 action) {
        if (this.session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // The action's return value is wrapped only so a thrown exception can be separated
                // out; the value itself is discarded.
                result = Result.constructor_impl(action.invoke());
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void clearLogs() {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            // The try captures any exception from the session into a failure result, which is then
            // logged, so the callback always returns normally.
            try {
                session.onLogsCleared();
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void connected() {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                session.onConnected();
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void disconnected(String reason) {
        // Unlike the other callbacks this one has no catch, so an exception from logging or
        // offering would reach libbox.
        if (!this.session.isCurrentSession(this.epoch)) {
            return;
        }
        Log.v("sing_box", "command " + this.session.commandType + ": disconnected: " + reason);
        // The handler's own disconnect channel is signalled first, then the session-wide event
        // channel, so listeners on either learn of the drop.
        this.disconnected.offer(Unit.INSTANCE);
        this.session.eventChannel.offer(Unit.INSTANCE);
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void initializeClashMode(StringIterator iter, String currentMode) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // A null current mode becomes the empty string and a null iterator becomes an
                // empty list through toStringList, so onClashModes never receives null.
                session.onClashModes(currentMode == null ? "" : currentMode, LibboxSupport.toStringList(iter));
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void setDefaultLogLevel(int level) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // The level is forwarded exactly as received, with no range check here.
                session.onLogLevel(level);
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void updateClashMode(String clashMode) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // Null is replaced by the empty string, matching the handling in
                // initializeClashMode.
                session.onClashMode(clashMode == null ? "" : clashMode);
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeConnectionEvents(ConnectionEvents events) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // A null batch is skipped yet counts as success, so nothing is logged for it.
                if (events != null) {
                    session.onConnections(events);
                }
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeGroups(OutboundGroupIterator groups) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // Same null handling as writeConnectionEvents: no groups means no call and no
                // warning.
                if (groups != null) {
                    session.onGroups(groups);
                }
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeLogs(LogIterator logs) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // A null log batch is skipped without a call or a warning.
                if (logs != null) {
                    session.onLogs(logs);
                }
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeOutbounds(OutboundGroupItemIterator iter) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // A null outbound iterator is skipped without a call or a warning.
                if (iter != null) {
                    session.onOutbounds(iter);
                }
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeStatus(StatusMessage message) {
        if (session.isCurrentSession(this.epoch)) {
            Object result;
            try {
                // A null status message is skipped silently, so the session only sees real status
                // updates.
                if (message != null) {
                    session.onStatus(message);
                }
                result = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable error = Result.exceptionOrNull_impl(result);
            if (error != null) {
                Log.w("sing_box", "command " + this.session.commandType + " handler", error);
            }
        }
    }
}
