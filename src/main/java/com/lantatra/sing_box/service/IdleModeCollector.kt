/*
 * Loops over the service's idle updates, pausing its command server when idle and waking it
 * otherwise.
 */
package com.lantatra.sing_box.service

class IdleModeCollector(private val service: SingBoxVpnService) {
    suspend fun run() {
        for (idle in service.idleUpdates) {
            // Updates arriving while no command server exists are skipped, and failures inside are
            // ignored.
            service.commandServer?.let { server ->
                runCatching {
                    if (idle) {
                        server.pause()
                    } else {
                        server.wake()
                    }
                }
            }
        }
    }
}
