/*
 * Stops the service. It clears the wasRunning flag only for user stops and closes the passed
 * command server. Under the lifecycle lock it then tears down the tun, network tracking and the
 * service's own command server, and finally reports the stop on the main thread.
 */
package com.lantatra.sing_box.service

import android.util.Log
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ServiceStopJob(
    private val byUser: Boolean,
    private val service: SingBoxVpnService,
    private val commandServer: CommandServer?,
    private val reason: String,
) {
    suspend fun run() {
        if (byUser) {
            service.settings.preferences.edit().putBoolean("wasRunning", false).commit()
        }
        // This close runs before taking the lock, so it does not wait for a start that holds it.
        commandServer?.let { runCatching { it.closeService() } }
        service.lifecycle.withLock {
            service.closeTun()
            NetworkTracker.unregister()
            service.commandServer?.let {
                runCatching { it.closeService() }.onFailure { Log.w("sing_box", "close service", it) }
                runCatching { it.close() }
            }
            service.commandServer = null
        }
        withContext(Dispatchers.Main) {
            StopRequestJob(service, reason, null).invoke(this, null)
        }
    }
}
