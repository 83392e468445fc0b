/*
 * Runs the service's reload as a suspendable job.
 */
package com.lantatra.sing_box.service

class ServiceReloadJob(private val service: SingBoxVpnService) {
    suspend fun run() {
        service.reload()
    }
}
