/*
 * Drives a Quick Settings tile for the VPN service. While the tile listens, a dispatcher in
 * ServiceStateHolder keeps it current, and each refresh maps the status to a tile state, label and
 * icon. A tap toggles the service, waiting for unlock on a locked device; a start falls back to
 * opening the app. The companion requests tile rebinds and registers one process-wide state
 * observer.
 */
package com.lantatra.sing_box.service

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.lantatra.sing_box.core.AppIconUtils
import com.lantatra.sing_box.core.EventDispatcher
import com.lantatra.sing_box.core.NotificationOptionsStore
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStateHolder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxTileService : TileService() {

    /**
     * Added to the shared listeners while the tile listens and removed when it stops listening.
     */
    @JvmField
    val listener: EventDispatcher = EventDispatcher(2, this)

    override fun onStartListening() {
        super.onStartListening()
        ServiceStateHolder.listeners.add(listener)
        // Refreshes at once, since the state may have changed while the tile was not listening.
        refreshTile()
    }

    override fun onStopListening() {
        ServiceStateHolder.listeners.remove(listener)
        super.onStopListening()
    }

    override fun onClick() {
        val km = getSystemService(KeyguardManager::class.java)
        // On a locked device the toggle runs only after the user unlocks.
        if (km != null && km.isKeyguardLocked) {
            unlockAndRun { toggleService() }
            return
        }
        toggleService()
    }

    fun launchApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // From API 34 startActivityAndCollapse takes a PendingIntent; older releases use the
        // deprecated Intent overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            launchIntent?.let {
                val pending = PendingIntent.getActivity(
                    this,
                    3,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(pending)
            }
        } else {
            @Suppress("DEPRECATION")
            launchIntent?.let { startActivityAndCollapse(it) }
        }
    }

    fun toggleService() {
        when (ServiceStateHolder.state.status) {
            ServiceState.Stopped -> {
                // prepare returns null once VPN permission is granted; a throw counts as not
                // granted, so the app is opened to ask.
                val canStart = runCatching { VpnService.prepare(this) == null }
                    .getOrDefault(false)
                if (!canStart) {
                    launchApp()
                    return
                }
                // Starting also needs a saved last_config.json; without it the app is opened
                // instead.
                val configFile = File(File(applicationContext.filesDir, "sing-box"), "last_config.json")
                if (!configFile.isFile) {
                    launchApp()
                    return
                }
                try {
                    ServiceIntents.startService(this)
                } catch (e: Exception) {
                    Log.w("sing_box", "tile start", e)
                    launchApp()
                }
            }

            // A tap while Starting also stops, so a start in progress can be cancelled.
            ServiceState.Starting, ServiceState.Started -> {
                SingBoxVpnService.instance?.requestStop(ui = true)
            }

            // A stop already in progress is left to finish; the tile is still refreshed below.
            ServiceState.Stopping -> {}
        }
        refreshTile()
    }

    fun refreshTile() {
        // Nothing to update while the system has no tile bound.
        val qs = qsTile ?: return
        val prefs = NotificationOptionsStore(this)
        qs.state = when (ServiceStateHolder.state.status) {
            ServiceState.Stopped -> Tile.STATE_INACTIVE
            ServiceState.Started -> Tile.STATE_ACTIVE
            ServiceState.Starting, ServiceState.Stopping -> Tile.STATE_UNAVAILABLE
        }
        // A stored tileLabel overrides the app label.
        qs.label = prefs.preferences.getString("tileLabel", null)
            ?: AppIconUtils.getAppLabel(this)
        // Any failure loading options or resolving the icon leaves the previous icon in place.
        runCatching {
            val iconName = prefs.loadOptions().icon
            val drawableId = if (iconName.isNullOrBlank()) {
                0
            } else {
                // Looks the name up as a drawable first, then as a mipmap; a name found in neither
                // yields 0.
                resources.getIdentifier(iconName, "drawable", packageName)
                    .takeIf { it != 0 }
                    ?: resources.getIdentifier(iconName, "mipmap", packageName)
            }
            val fallback = android.R.drawable.ic_lock_lock
            // Order of choice: configured icon, then the app icon, then the system lock icon.
            val id = if (drawableId != 0) drawableId else applicationInfo.icon.takeIf { it != 0 }
                ?: fallback
            qs.icon = Icon.createWithResource(this, id)
        }
        qs.updateTile()
    }

    companion object {
        @JvmField
        val observing = AtomicBoolean(false)

        @JvmStatic
        fun componentName(context: Context) = ComponentName(context, SingBoxTileService::class.java)

        /** Asks the system to bind the tile, so it shows the current state. */
        @JvmStatic
        fun requestListeningState(context: Context) =
            TileService.requestListeningState(context, componentName(context))

        /**
         * Keeps the tile in step with the state while it is not listening; only the first call
         * registers.
         */
        fun observeServiceState(context: Context) {
            // Uses the application context, so the long-lived listener keeps no reference to the
            // caller.
            if (observing.compareAndSet(false, true)) {
                ServiceStateHolder.listeners.add(EventDispatcher(3, context.applicationContext))
            }
        }
    }
}
