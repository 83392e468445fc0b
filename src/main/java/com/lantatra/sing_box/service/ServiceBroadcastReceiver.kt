/*
 * Routes two broadcasts to the service: the app's stop action requests a UI-initiated stop, and
 * device idle-mode changes make it re-check idle mode; other actions are ignored.
 */
package com.lantatra.sing_box.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class ServiceBroadcastReceiver(private val service: SingBoxVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ServiceIntents.getStopAction(context) ->
                service.requestStop(ui = true)

            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED ->
                service.updateIdleMode()
        }
    }
}
