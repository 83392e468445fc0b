/*
 * Requests a UI-initiated stop of the service as a suspendable job.
 */
package com.lantatra.sing_box.service

class StopJob(private val service: SingBoxVpnService) {
    suspend fun run() {
        service.requestStop(ui = true)
    }
}
