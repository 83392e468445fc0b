package com.lantatra.sing_box.core

import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

/**
 * Subclasses override only the no-op callbacks they need; the fields job, client and sessionId are
 * read and written only while holding lock.
 */
abstract class CommandSession(
    @JvmField val commandType: Int,
    val autoReconnect: Boolean,
) {
    private val lock = Any()
    /**
     * A send here wakes the loop's one-second waits early; because the channel is conflated,
     * several sends before a receive collapse into a single wake-up.
     */
    @JvmField val eventChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * Bumped by stop and by each new connection, so any session id captured earlier stops matching
     * once either happens.
     */
    private var sessionId = 0L
    private val listener = EventDispatcher(0, this)
    private var job: Job? = null
    private var client: CommandClient? = null

    protected open fun onStatus(message: StatusMessage) {}
    protected open fun onGroups(iterator: OutboundGroupIterator) {}
    protected open fun onOutbounds(iterator: OutboundGroupItemIterator) {}
    protected open fun onClashModes(current: String, modes: List<String>) {}
    protected open fun onLogs(iterator: LogIterator) {}
    protected open fun onLogLevel(level: Int) {}
    protected open fun onConnections(events: ConnectionEvents) {}
    protected open fun onClashMode(mode: String) {}
    protected open fun onConnected() {}
    protected open fun onDisconnected() {}
    protected open fun onLogsCleared() {}

    fun start(scope: CoroutineScope) {
        synchronized(lock) {
            // Only one loop runs per session; a second start before stop is ignored.
            if (job != null) return
            ServiceStateHolder.listeners.add(listener)
            job = scope.launch(Dispatchers.IO) {
                runCommandLoop()
            }
        }
    }

    fun stop() {
        var oldClient: CommandClient?
        synchronized(lock) {
            ServiceStateHolder.listeners.remove(listener)
            job?.cancel()
            job = null
            // Bumping the id marks the running connection as stale, so the loop will neither clear
            // client nor call onDisconnected for it.
            sessionId += 1
            oldClient = client
            client = null
        }
        oldClient?.run {
            // The disconnect runs on its own thread so stop does not block its caller, and any
            // failure is discarded.
            Thread({ runCatching { disconnect() } }, "sing-box-disconnect").start()
        }
    }

    /**
     * True only while stop has not run and no newer connection has replaced the session with this
     * id.
     */
    fun isCurrentSession(id: Long): Boolean =
        synchronized(lock) { sessionId == id && job != null }

    suspend fun runCommandLoop() {
        while (true) {
            if (!coroutineContext.isActive) return
            if (!LibboxSupport.initialized ||
                ServiceStateHolder.state.status == ServiceState.Stopped
            ) {
                // Waits up to one second, or less if eventChannel is signalled, before checking
                // readiness again.
                withTimeoutOrNull(1000) { eventChannel.receive() }
                continue
            }
            val disconnected = Channel<Unit>(Channel.CONFLATED)
            val currentSessionId: Long
            val currentClient: CommandClient
            synchronized(lock) {
                // Stop ran after the loop last checked, so the loop quits without creating a
                // client.
                if (job == null) return
                currentSessionId = ++sessionId
                val options = CommandClientOptions()
                options.addCommand(commandType)
                options.setStatusInterval(1_000_000_000L)
                currentClient = Libbox.newCommandClient(
                    CommandSessionHandler(this@CommandSession, currentSessionId, disconnected),
                    options,
                )
                client = currentClient
            }
            val connected = try {
                currentClient.connect()
                true
            } catch (e: Exception) {
                Log.v("sing_box", "command $commandType: connect failed: ${e.message}")
                false
            }
            if (connected) {
                // Records the generation at connect time; with autoReconnect, any later change to
                // it ends this connection so a fresh one is made.
                val connectedGeneration = ServiceStateHolder.state.generation
                // Stay connected until the service stops, restarts, or the handler reports an event.
                while (coroutineContext.isActive && isCurrentSession(currentSessionId)) {
                    val state = ServiceStateHolder.state
                    // tryReceive fails when nothing was sent, so a result that is not a failure
                    // means the handler signalled disconnected.
                    if (state.status == ServiceState.Stopped ||
                        (autoReconnect && state.generation != connectedGeneration) ||
                        !disconnected.tryReceive().isFailure
                    ) {
                        break
                    }
                    withTimeoutOrNull(1000) { eventChannel.receive() }
                    // Checks again right after waking, so a disconnect signalled during the wait
                    // ends the loop straight away.
                    if (!disconnected.tryReceive().isFailure) break
                }
            }

            val stale: Boolean
            synchronized(lock) {
                // The id differs only if stop bumped it meanwhile; then stop has already cleared
                // client and owns the teardown.
                stale = currentSessionId != sessionId
                if (!stale) {
                    // Advancing the id makes callbacks that still carry currentSessionId count as
                    // outdated.
                    sessionId = currentSessionId + 1
                    client = null
                }
            }
            runCatching { currentClient.disconnect() }
            // onDisconnected fires only after a successful connect that stop did not end.
            if (!stale && connected) onDisconnected()
            if (!coroutineContext.isActive) return
            // Pauses one second between attempts, for example after a failed connect, so
            // reconnects do not spin.
            delay(1000)
        }
    }
}
