/*
 * Bridges a Flutter app to a sing-box VPN core through one method channel plus ten event channels
 * registered when the plugin attaches to the engine. Calls other than initialize and
 * getPlatformVersion are refused until initialize has stored the logging and notification options
 * in the "sing_box_service" preferences and set up the core. Most calls run through respond, which
 * runs a suspend block in the plugin's main-thread coroutine scope and turns thrown errors into
 * channel errors. Blocking library and storage work moves to Dispatchers.IO through io. Lifecycle
 * calls read and update the shared ServiceStateHolder snapshot and the SingBoxVpnService instance,
 * and permission requests hold their MethodChannel.Result until the attached activity reports
 * back.
 */
package com.lantatra.sing_box

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.StatusBarManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lantatra.sing_box.core.AppIconUtils
import com.lantatra.sing_box.core.LibboxSupport
import com.lantatra.sing_box.core.NotificationOptions
import com.lantatra.sing_box.core.ServiceException
import com.lantatra.sing_box.core.NotificationOptionsStore
import com.lantatra.sing_box.core.ServiceSnapshot
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStateHolder
import com.lantatra.sing_box.plugin.EventStreamHandler
import com.lantatra.sing_box.plugin.NetworkQualityHandler
import com.lantatra.sing_box.plugin.ServiceStreamHandler
import com.lantatra.sing_box.plugin.StunTestHandler
import com.lantatra.sing_box.service.ServiceIntents
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.Libbox
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plugin.calls.PreferenceReader
import plugin.calls.PreferenceWriter

/**
 * Registers as both an activity-result listener, for the VPN consent screen, and a
 * permission-result listener, for the notification permission, so each request type comes back
 * through its own callback.
 */
class SingBoxPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Assigned in onAttachedToEngine, which must run before onDetachedFromEngine reads it.
     */
    private lateinit var channel: MethodChannel
    /**
     * Keeps every registered stream so that detaching from the engine can remove its handler.
     */
    private val eventChannels = mutableListOf<EventChannel>()
    /**
     * SupervisorJob keeps one failed call from cancelling the others, and Main.immediate means
     * result callbacks run on the main thread, starting at once when the caller is already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null whenever no activity is attached; the activity getter and both permission requests
     * depend on it.
     */
    private var activityBinding: ActivityPluginBinding? = null
    lateinit var context: Context
    /**
     * Becomes true only at the end of a successful initialize, so an initialize that throws leaves
     * every other call refused.
     */
    private var initialized = false
    /**
     * Result of the one VPN consent request that may be in progress; onActivityResult or
     * onDetachedFromActivity answers it and sets this back to null.
     */
    private var vpnPermissionResult: MethodChannel.Result? = null
    /**
     * Result of the one notification permission request that may be in progress, answered and
     * cleared in the same way as the VPN result.
     */
    private var notificationPermissionResult: MethodChannel.Result? = null

    private companion object {
        const val TAG = "sing_box"
        /**
         * Request codes that tie activity and permission results to this plugin's own requests.
         */
        const val REQUEST_VPN = 23297
        const val REQUEST_NOTIFICATIONS = 23298

        // Entry points of the Java call frames in plugin.calls: the command calls of onMethodCall
        // and the blocking parts of initialize, checkConfig, formatConfig and reload.
        @JvmStatic
        fun selectOutboundAction(plugin: SingBoxPlugin, call: MethodCall, client: CommandClient): Any =
            client.selectOutbound(plugin.requireString(call, "groupTag"), plugin.requireString(call, "outboundTag"))

        @JvmStatic
        fun urlTestAction(plugin: SingBoxPlugin, call: MethodCall, client: CommandClient): Any =
            client.urlTest(plugin.requireString(call, "tag"))

        @JvmStatic
        fun setClashModeAction(plugin: SingBoxPlugin, call: MethodCall, client: CommandClient): Any =
            client.setClashMode(plugin.requireString(call, "mode"))

        @JvmStatic
        fun setGroupExpandAction(plugin: SingBoxPlugin, call: MethodCall, client: CommandClient): Any =
            client.setGroupExpand(plugin.requireString(call, "groupTag"), call.argument<Boolean>("expand") ?: false)

        @JvmStatic
        fun closeConnectionAction(plugin: SingBoxPlugin, call: MethodCall, client: CommandClient): Any =
            client.closeConnection(plugin.requireString(call, "id"))

        /**
         * Sets up the core with the plugin's application context and returns whatever setup
         * returns.
         */
        @JvmStatic
        fun initializeCheckAction(plugin: SingBoxPlugin): Any = LibboxSupport.setup(plugin.context)

        @JvmStatic
        fun getLibboxVersion(): String = Libbox.version()

        @JvmStatic
        fun reloadConfigAction(plugin: SingBoxPlugin, config: String): Any =
            LibboxSupport.saveConfig(plugin.context, config)

        /**
         * Sets up the core before validating, and rethrows any library exception as
         * INVALID_CONFIG, so respond reports that code instead of INTERNAL.
         */
        @JvmStatic
        fun checkConfigAction(plugin: SingBoxPlugin, config: String): Any = with(plugin) {
            LibboxSupport.setup(context)
            try {
                Libbox.checkConfig(config)
            } catch (error: Exception) {
                throw ServiceException("INVALID_CONFIG", LibboxSupport.describeError(error))
            }
        }

        /**
         * Works like checkConfigAction, but returns the formatted text held in the library
         * result's value.
         */
        @JvmStatic
        fun formatConfigAction(plugin: SingBoxPlugin, config: String): String = with(plugin) {
            LibboxSupport.setup(context)
            try {
                Libbox.formatConfig(config).value
            } catch (error: Exception) {
                throw ServiceException("INVALID_CONFIG", LibboxSupport.describeError(error))
            }
        }

        /**
         * Translates the status-bar tile request code into a string for Dart; null or any other
         * code gives "unsupported".
         */
        @JvmStatic
        fun notifyTileResult(result: MethodChannel.Result, code: Int?) {
            result.success(
                when (code) {
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "alreadyAdded"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "declined"
                    else -> "unsupported"
                },
            )
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Uses the application context, which outlives any activity that is attached later or
        // recreated.
        context = binding.applicationContext
        val messenger = binding.binaryMessenger
        channel = MethodChannel(messenger, "sing_box")
        channel.setMethodCallHandler(this)
        // Each handler is served on "sing_box/<key>", so "stats" becomes "sing_box/stats". The
        // network_quality and stun handlers also get the application context.
        mapOf<String, EventChannel.StreamHandler>(
            "status" to ServiceStreamHandler(2),
            "stats" to EventStreamHandler(scope, 5),
            "logs" to EventStreamHandler(scope, 3),
            "groups" to EventStreamHandler(scope, 2),
            "outbounds" to EventStreamHandler(scope, 4),
            "clash_mode" to EventStreamHandler(scope, 0),
            "connections" to EventStreamHandler(scope, 1),
            "notifications" to ServiceStreamHandler(1),
            "network_quality" to NetworkQualityHandler(context, scope),
            "stun" to StunTestHandler(context, scope),
        ).forEach { (name, handler) ->
            val stream = EventChannel(messenger, "sing_box/$name")
            stream.setStreamHandler(handler)
            eventChannels += stream
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannels.forEach { it.setStreamHandler(null) }
        eventChannels.clear()
        // Cancels any respond coroutines that are still running.
        scope.cancel()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Only the listeners are removed here. Pending permission results stay in place, so a result
     * that arrives after onReattachedToActivityForConfigChanges still reaches them.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * On a real detach, any waiting request is answered with the current permission state, so the
     * Dart side is not left waiting.
     */
    override fun onDetachedFromActivity() {
        detachActivity()
        vpnPermissionResult?.success(hasVpnPermission())
        vpnPermissionResult = null
        notificationPermissionResult?.success(hasNotificationPermission())
        notificationPermissionResult = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so other listeners can handle them. Our own code
        // is consumed even when no result is waiting.
        if (requestCode != REQUEST_VPN) return false
        val result = vpnPermissionResult ?: return true
        vpnPermissionResult = null
        // A fresh prepare check counts as granted too, so consent that exists despite a non-OK
        // result code is still reported as true.
        result.success(resultCode == Activity.RESULT_OK || hasVpnPermission())
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_NOTIFICATIONS) return false
        val result = notificationPermissionResult ?: return true
        notificationPermissionResult = null
        // Re-reads the permission state instead of looking at grantResults.
        result.success(hasNotificationPermission())
        return true
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Example: a "start" call made before initialize gets NOT_INITIALIZED and nothing runs.
        if (call.method != "getPlatformVersion" && call.method != "initialize" && !initialized) {
            result.error(
                "NOT_INITIALIZED",
                "sing_box: initialize() has not been called",
                null,
            )
            return
        }
        when (call.method) {
            "initialize" -> respond(result) { initialize(call) }
            "start" -> respond(result) {
                start(
                    requireString(call, "config"),
                    call.argument<Boolean>("disableMemoryLimit") ?: false,
                )
                // start returns nothing, so Dart receives null on success.
                null
            }

            "stop" -> respond(result) {
                stop()
                null
            }

            "reload" -> respond(result) {
                reload(call.argument<String>("config"))
                null
            }

            "getStartedAt" -> {
                // startedAt is reported only while the state is Started; during Starting, Stopping
                // or Stopped the answer is null.
                val snapshot = ServiceStateHolder.state
                result.success(if (snapshot.status == ServiceState.Started) snapshot.startedAt else null)
            }

            "selectOutbound" -> command(result) {
                it.selectOutbound(requireString(call, "groupTag"), requireString(call, "outboundTag"))
            }

            "urlTest" -> command(result) { it.urlTest(requireString(call, "tag")) }

            "setClashMode" -> command(result) { it.setClashMode(requireString(call, "mode")) }

            "setGroupExpand" -> command(result) {
                it.setGroupExpand(
                    requireString(call, "groupTag"),
                    call.argument<Boolean>("expand") ?: false,
                )
            }

            "closeConnection" -> command(result) { it.closeConnection(requireString(call, "id")) }

            "closeAllConnections" -> command(result) { it.closeConnections() }
            "clearLogs" -> command(result) { it.clearLogs() }
            "getStatus" -> result.success(ServiceStateHolder.state.status.value)
            "hasVpnPermission" -> result.success(hasVpnPermission())
            "requestVpnPermission" -> requestVpnPermission(result)
            "openVpnSettings" -> respond(result) {
                openVpnSettings()
                null
            }

            "hasNotificationPermission" -> result.success(hasNotificationPermission())
            "requestNotificationPermission" -> requestNotificationPermission(result)
            "setServiceOptions" -> respond(result) {
                // Null arguments become an empty map, so no option changes.
                setServiceOptions(call.arguments<Map<*, *>>() ?: emptyMap<Any?, Any?>())
                null
            }

            "requestAddQuickSettingsTile" ->
                requestAddQuickSettingsTile(call.argument("label"), result)

            "getLastConfig" -> respond(result) { io { LibboxSupport.readLastConfig(context) } }
            "storageRead" -> respond(result) {
                // Runs the PreferenceReader frame on IO and sends whatever it returns as the
                // result.
                io(PreferenceReader(this, 1, call))
            }

            "storageWrite" -> respond(result) {
                // The key is required and the value may be null; Dart receives null on success.
                io(PreferenceWriter(this, requireString(call, "key"), call.argument<String>("value")))
                null
            }

            "checkConfig" -> respond(result) {
                // Invalid configs come back as INVALID_CONFIG; a valid one answers null.
                checkConfig(requireString(call, "config"))
                null
            }

            "formatConfig" -> respond(result) { formatConfig(requireString(call, "config")) }
            "getSingBoxVersion" -> respond(result) { io { Libbox.version() } }
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            else -> result.notImplemented()
        }
    }

    /**
     * Returns a map with the core version, the current status value and the path of
     * "<filesDir>/sing-box". logMaxLines is truncated by toInt and stored only when positive, so
     * 12.7 is stored as 12, while 0 or -5 leaves any earlier value. debug is written only when
     * present.
     */
    suspend fun initialize(call: MethodCall): Map<String, Any> {
        val preferences = context.applicationContext
            .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        call.argument<Number>("logMaxLines")?.toInt()?.takeIf { it > 0 }?.let {
            preferences.edit().putInt("logMaxLines", it).apply()
        }
        call.argument<Boolean>("debug")?.let {
            preferences.edit().putBoolean("debug", it).apply()
        }
        val android = call.argument<Map<*, *>>("android")
        val options = if (android == null) {
            NotificationOptions()
        } else {
            // A missing key falls back to the literal shown; for example, a missing
            // notificationContent gives "Connected", while title, icon and session name stay null.
            // Non-Boolean flags fall back to true through as?.
            NotificationOptions(
                LibboxSupport.optionalString("notificationChannelId", android) ?: "sing_box_vpn",
                LibboxSupport.optionalString("notificationChannelName", android) ?: "VPN",
                LibboxSupport.optionalString("notificationTitle", android),
                LibboxSupport.optionalString("notificationContent", android) ?: "Connected",
                LibboxSupport.optionalString("notificationIcon", android),
                android["showTrafficInNotification"] as? Boolean ?: true,
                android["showStopAction"] as? Boolean ?: true,
                LibboxSupport.optionalString("stopActionTitle", android) ?: "Stop",
                LibboxSupport.optionalString("sessionName", android),
            )
        }
        // Writes all options in one edit. Under SharedPreferences, a null string removes the
        // stored key, so an earlier title or icon does not linger.
        preferences.edit()
            .putString("notification.channelId", options.channelId)
            .putString("notification.channelName", options.channelName)
            .putString("notification.title", options.title)
            .putString("notification.content", options.content)
            .putString("notification.icon", options.icon)
            .putBoolean("notification.showTraffic", options.showTraffic)
            .putBoolean("notification.showStopAction", options.showStopAction)
            .putString("notification.stopActionTitle", options.stopActionTitle)
            .putString("notification.sessionName", options.sessionName)
            .apply()
        // Notification channels exist only from API 26. Creating an id that already exists changes
        // little of the existing channel, so the low importance takes effect only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                val notificationChannel =
                    NotificationChannel(options.channelId, options.channelName, NotificationManager.IMPORTANCE_LOW)
                notificationChannel.setShowBadge(false)
                manager.createNotificationChannel(notificationChannel)
            }
        }
        // Core setup runs before initialized flips, so a setup failure reaches Dart as an error
        // and the gate stays closed.
        io { LibboxSupport.setup(context) }
        SingBoxTileService.observeServiceState(context)
        initialized = true
        return mapOf(
            "singBoxVersion" to io { Libbox.version() },
            "status" to ServiceStateHolder.state.status.value,
            "workingDirectory" to File(context.applicationContext.filesDir, "sing-box").path,
        )
    }

    /**
     * Runs the block on Dispatchers.IO and resumes the caller on its own dispatcher, which is main
     * for calls started by respond.
     */
    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    suspend fun checkConfig(config: String) {
        io { checkConfigAction(this, config) }
    }

    suspend fun formatConfig(config: String): String = io { formatConfigAction(this, config) }

    /**
     * An invalid config is reported before a missing VPN permission. The memory-limit flag and the
     * config are persisted before any state check.
     */
    suspend fun start(config: String, disableMemoryLimit: Boolean) {
        checkConfig(config)
        if (!hasVpnPermission()) {
            throw ServiceException("PERMISSION_DENIED", "VPN permission has not been granted")
        }
        val servicePreferences = NotificationOptionsStore(context)
        io {
            servicePreferences.preferences.edit().putBoolean("disableMemoryLimit", disableMemoryLimit).apply()
            LibboxSupport.saveConfig(context, config)
        }
        val service = SingBoxVpnService.instance
        // If the state is Started and an instance exists, the service reloads and no new start
        // happens. If the state is Starting and there is no instance yet, the call returns
        // quietly. If the state is Started and there is no instance, the call throws not-running.
        when (ServiceStateHolder.state.status) {
            ServiceState.Starting, ServiceState.Started -> {
                if (service == null && ServiceStateHolder.state.status == ServiceState.Starting) return
                if (service == null) throw LibboxSupport.notRunningError()
                service.reload()
                return
            }

            // Stopping falls through to a fresh start without marking the state Starting, because
            // only Stopped does that below.
            ServiceState.Stopped, ServiceState.Stopping -> Unit
        }
        val wasStopped = ServiceStateHolder.state.status == ServiceState.Stopped
        if (wasStopped) {
            // Resets the pendingStop flag that stop sets when no instance exists. The snapshot
            // moves to Starting and keeps its error and generation.
            SingBoxVpnService.pendingStop = false
            ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Starting, null, it.error, it.generation) }
        }
        try {
            ServiceIntents.startService(context)
        } catch (error: Exception) {
            // The state goes back to Stopped with this message only when this call was the one
            // that moved it to Starting.
            val message = "android: cannot start the VPN service: ${LibboxSupport.describeError(error)}"
            if (wasStopped) {
                ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Stopped, null, message, it.generation) }
            }
            throw ServiceException("START_FAILED", message)
        }
    }

    /**
     * The running check comes first, so an invalid config sent while stopped is reported as not
     * running. A null config skips validation and saving and only asks the service to reload.
     */
    suspend fun reload(config: String?) {
        if (!ServiceStateHolder.isRunning()) throw LibboxSupport.notRunningError()
        if (config != null) {
            checkConfig(config)
            io { reloadConfigAction(this, config) }
        }
        // isRunning can be true before an instance exists, so the instance is checked separately.
        val service = SingBoxVpnService.instance ?: throw LibboxSupport.notRunningError()
        service.reload()
    }

    /**
     * With a live instance, the stop request goes to it. Without one, unless the state is already
     * Stopped, pendingStop is set, wasRunning is saved as false and the snapshot is forced to
     * Stopped, keeping its error and generation.
     */
    fun stop() {
        val service = SingBoxVpnService.instance
        if (service != null) {
            service.requestStop(ui = true)
            return
        }
        if (ServiceStateHolder.state.status != ServiceState.Stopped) {
            SingBoxVpnService.pendingStop = true
            val preferences = context.applicationContext
                .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
            // commit writes synchronously, so the flag is on disk before the state changes.
            preferences.edit().putBoolean("wasRunning", false).commit()
            ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Stopped, null, it.error, it.generation) }
        }
    }

    /**
     * Launched from the attached activity when there is one. Otherwise the application context
     * needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    fun openVpnSettings() {
        val intent = Intent("android.settings.VPN_SETTINGS")
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.startActivity(intent)
            return
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Keys that are absent or not Boolean leave their settings unchanged.
     */
    fun setServiceOptions(options: Map<*, *>) {
        val preferences = context.applicationContext
            .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        (options["startOnBoot"] as? Boolean)?.let {
            preferences.edit().putBoolean("startOnBoot", it).apply()
        }
        (options["quickSettingsTile"] as? Boolean)?.let { enabled ->
            preferences.edit().putBoolean("quickSettingsTile", enabled).apply()
            // Enables or disables the tile component to match the flag; DONT_KILL_APP keeps the
            // app process running during the change.
            context.packageManager.setComponentEnabledSetting(
                SingBoxTileService.componentName(context),
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
            // Only enabling asks the tile to refresh its listening state.
            if (enabled) {
                SingBoxTileService.requestListeningState(context)
            }
        }
    }

    /**
     * A missing or null argument becomes INVALID_ARGUMENT naming the key, for example Missing
     * argument "config".
     */
    fun requireString(call: MethodCall, key: String): String =
        call.argument<String>(key) ?: throw ServiceException("INVALID_ARGUMENT", "Missing argument \"$key\"")

    /**
     * Sends the block's return value as success. A ServiceException keeps its own error code, and
     * any other Exception becomes INTERNAL with the library's error description.
     */
    private fun respond(result: MethodChannel.Result, block: suspend () -> Any?) {
        scope.launch {
            try {
                result.success(block())
            } catch (error: ServiceException) {
                result.error(error.errorCode, error.message, null)
            } catch (error: Exception) {
                result.error("INTERNAL", LibboxSupport.describeError(error), null)
            }
        }
    }

    /**
     * Opens a new standalone command client for each call on IO. The block's outcome is dropped
     * and Dart receives null.
     */
    private fun command(result: MethodChannel.Result, block: (CommandClient) -> Unit) {
        respond(result) {
            io { block(Libbox.newStandaloneCommandClient()) }
            null
        }
    }

    /**
     * Pending permission results are left untouched; only the listeners and the binding go.
     */
    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    private val activity: Activity?
        get() = activityBinding?.activity

    /**
     * Requires API 33 and an attached activity, otherwise the answer is "unsupported". The tile
     * flag, a non-blank label and the enabled component are saved before the request and stay even
     * if the request fails.
     */
    private fun requestAddQuickSettingsTile(label: String?, result: MethodChannel.Result) {
        val currentActivity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || currentActivity == null) {
            result.success("unsupported")
            return
        }
        val servicePreferences = NotificationOptionsStore(context)
        val preferences = servicePreferences.preferences
        preferences.edit().putBoolean("quickSettingsTile", true).apply()
        // A blank label such as "  " is not stored, so an earlier stored label or the app label is
        // used instead.
        if (!label.isNullOrBlank()) {
            preferences.edit().putString("tileLabel", label).apply()
        }
        context.packageManager.setComponentEnabledSetting(
            SingBoxTileService.componentName(context),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        SingBoxTileService.requestListeningState(context)
        val statusBarManager = currentActivity.getSystemService(StatusBarManager::class.java)
        if (statusBarManager == null) {
            result.success("unsupported")
            return
        }
        // The tile icon is resolved from the stored notification icon option.
        val icon = Icon.createWithResource(
            context,
            AppIconUtils.resolveIconResource(context, servicePreferences.loadOptions().icon),
        )
        try {
            val componentName = SingBoxTileService.componentName(context)
            val tileLabel = preferences.getString("tileLabel", null) ?: AppIconUtils.getAppLabel(context)
            // The callback runs on the main executor and answers the result through
            // notifyTileResult.
            statusBarManager.requestAddTileService(
                componentName,
                tileLabel,
                icon,
                ContextCompat.getMainExecutor(context),
            ) { code: Int? -> notifyTileResult(result, code) }
        } catch (error: Exception) {
            // A failed request is logged and reported as "unsupported" instead of as an error.
            Log.w(TAG, "requestAddTileService", error)
            result.success("unsupported")
        }
    }

    /**
     * Checks run in this order: prepare errors, consent already given (prepare returns null,
     * answered true), no attached activity, then a request already in progress.
     */
    private fun requestVpnPermission(result: MethodChannel.Result) {
        val intent = try {
            VpnService.prepare(context)
        } catch (error: Exception) {
            result.error("INTERNAL", LibboxSupport.describeError(error), null)
            return
        }
        if (intent == null) {
            result.success(true)
            return
        }
        val currentActivity = activity
        if (currentActivity == null) {
            result.error(
                "NO_ACTIVITY",
                "This operation requires an attached Activity",
                null,
            )
            return
        }
        if (vpnPermissionResult != null) {
            result.error("INTERNAL", "A VPN permission request is already in progress", null)
            return
        }
        vpnPermissionResult = result
        try {
            currentActivity.startActivityForResult(intent, REQUEST_VPN)
        } catch (error: Exception) {
            // Clears the pending result when launching fails, so a later request is not refused as
            // already in progress.
            vpnPermissionResult = null
            result.error("INTERNAL", LibboxSupport.describeError(error), null)
        }
    }

    /**
     * Any Throwable from prepare counts as no permission.
     */
    private fun hasVpnPermission(): Boolean = try {
        VpnService.prepare(context) == null
    } catch (error: Throwable) {
        false
    }

    /**
     * When permission is already granted, including every device below API 33, the answer is true
     * without needing an activity.
     */
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (hasNotificationPermission()) {
            result.success(true)
            return
        }
        val currentActivity = activity
        if (currentActivity == null) {
            result.error(
                "NO_ACTIVITY",
                "This operation requires an attached Activity",
                null,
            )
            return
        }
        if (notificationPermissionResult != null) {
            result.error(
                "INTERNAL",
                "A notification permission request is already in progress",
                null,
            )
            return
        }
        notificationPermissionResult = result
        // The answer arrives through onRequestPermissionsResult with REQUEST_NOTIFICATIONS.
        ActivityCompat.requestPermissions(
            currentActivity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATIONS,
        )
    }

    private fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

}
