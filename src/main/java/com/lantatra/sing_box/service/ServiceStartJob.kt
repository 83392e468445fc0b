/*
 * Records that the service was running, starts it under the lifecycle lock, then refreshes the
 * notification on the main thread whether or not the start succeeded.
 */
package com.lantatra.sing_box.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ServiceStartJob(private val service: SingBoxVpnService) {
    suspend fun run() {
        service.settings.preferences.edit().putBoolean("wasRunning", true).commit()
        try {
            service.lifecycle.withLock {
                service.doStart()
            }
        } finally {
            withContext(Dispatchers.Main) {
                NotificationUpdateJob(service, null).invoke(this, null)
            }
        }
    }
}
