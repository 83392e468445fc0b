package com.lantatra.sing_box.service

class ReloadJob2(private val service: SingBoxVpnService) {
    /**
     * Suspends until reload returns; exceptions reach the caller.
     */
    suspend fun run() {
        service.reload()
    }
}
