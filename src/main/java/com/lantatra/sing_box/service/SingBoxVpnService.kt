/*
 * Runs sing-box as an Android VPN: it starts, reloads and stops a libbox CommandServer, builds the
 * TUN interface when the core asks for one, and relays the core's notifications. Starts come in
 * through onStartCommand, are screened by requestStart on the main thread and run in doStart on
 * the IO dispatcher. Stops take the same route through requestStop and serviceStopWork. Each step
 * checks and updates the status in ServiceStateHolder (Stopped, Starting, Started, Stopping),
 * along with the commandServer and tunFd fields. A start that arrives while a stop is still
 * running is queued and replayed once the stop has finished.
 */
package com.lantatra.sing_box.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lantatra.sing_box.core.AppIconUtils
import com.lantatra.sing_box.core.LibboxSupport
import com.lantatra.sing_box.core.MainThreadHub
import com.lantatra.sing_box.core.NotificationOptionsStore
import com.lantatra.sing_box.core.ServiceException
import com.lantatra.sing_box.core.ServiceSnapshot
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStateHolder
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.InetAddress

/**
 * Also serves as the libbox CommandServerHandler, so the core calls back into this instance to
 * stop, reload, query proxy state and log.
 */
class SingBoxVpnService : VpnService(), CommandServerHandler {

    /**
     * Start, reload and the stop's teardown take this lock, so none of them calls into the server
     * while another is under way.
     */
    internal val lifecycle = Mutex()
    /**
     * Conflated, so only the most recent idle flag is kept: two quick idle changes leave just the
     * last value waiting.
     */
    internal val idleUpdates = Channel<Boolean>(Channel.CONFLATED)

    /**
     * Set by openTun when an HTTP proxy is put on the TUN, and cleared on every openTun and every
     * stop.
     */
    @Volatile internal var systemProxyAvailable = false

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while this
     * service instance is alive.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Counts as a user stop, so any start queued during an ongoing stop is dropped.
                stopAction(context) -> requestStop(ui = true)
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> updateIdleMode()
            }
        }
    }
    /**
     * Keeps registerReceivers and unregisterReceivers idempotent, so a second call does not
     * register twice or unregister a receiver that was never registered.
     */
    private var receiverRegistered = false

    /**
     * Volatile because openTun, onDestroy and the IO stop work each swap or clear it from
     * different threads.
     */
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    @Volatile internal var commandServer: CommandServer? = null

    private lateinit var platform: PlatformInterfaceImpl
    lateinit var notification: NotificationController
    internal lateinit var settings: NotificationOptionsStore

    // Set when a start arrives while the previous run is still stopping.
    private var pendingStart = false
    /**
     * True from the moment requestStart commits to a start until doStart or serviceStopWork clears
     * it on the main thread. It tells a genuine start in flight apart from a Starting status with
     * no worker behind it.
     */
    private var startInProgress = false

    /**
     * Lockdown ("always-on, block without VPN") can only be queried from API 29, so earlier
     * versions always report false.
     */
    internal fun isLockdown(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled

    /**
     * The core may call this off the main thread, so the stop is posted to the main dispatcher,
     * where requestStop and its state checks run.
     */
    override fun serviceStop() {
        scope.launch(Dispatchers.Main) { requestStop(ui = false) }
    }

    override fun serviceReload() {
        // Blocks the calling core thread until the reload finishes, so a ServiceException from
        // reload reaches the core as the result of this call.
        runBlocking(Dispatchers.IO) { reload() }
    }

    /**
     * Both available and enabled mirror the one flag, so the core sees the proxy as enabled
     * exactly when openTun installed it.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply {
            setAvailable(systemProxyAvailable)
            setEnabled(systemProxyAvailable)
        }

    override fun connectSSHAgent(): Int = -1

    override fun setSystemProxyEnabled(enabled: Boolean) = Unit

    override fun writeDebugMessage(message: String?) {
        Log.d("sing-box", message.orEmpty())
    }

    override fun triggerNativeCrash() {
        Log.w(TAG, "ignoring triggerNativeCrash request")
    }

    override fun onCreate() {
        super.onCreate()
        // Published at once so receivers and core callbacks can find the running instance;
        // onDestroy clears it only if it still points here.
        instance = this
        settings = NotificationOptionsStore(this)
        platform = PlatformInterfaceImpl(this)
        notification = NotificationController(this, scope)
        registerReceivers()
        // Runs collectIdleUpdates on the IO dispatcher so onCreate returns without waiting for
        // it.
        scope.launch(Dispatchers.IO) { collectIdleUpdates() }
    }

    private suspend fun collectIdleUpdates() {
        IdleModeCollector(this).run()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every other intent, including a null one from a system restart, is treated as a start.
        if (intent?.action == stopAction(this)) {
            // An explicit stop overrides a queued start.
            requestStop(ui = true)
        } else {
            requestStart()
        }
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    private fun requestStart() {
        // Refresh per start so config or appearance changes apply.
        val options = settings.loadOptions()
        notification.settings = options
        // Cleared so the controller stops using a cached notification and builds one from the
        // freshly loaded options.
        notification.builder = null
        // Channels exist only from API 26. Creating one with an id that already exists is
        // harmless, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = notification.service.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                val channel = NotificationChannel(
                    options.channelId,
                    options.channelName,
                    NotificationManager.IMPORTANCE_LOW,
                )
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
            }
        }
        // startForeground has to succeed before any heavy work is done; if it fails, the start is
        // given up here.
        try {
            notification.stopped = false
            val builder = notification.buildNotification()
            builder.setContentText(notification.settings.content)
            notification.service.startForeground(23308, builder.build())
        } catch (e: Exception) {
            Log.e(TAG, "startForeground", e)
            // Only tear down when nothing is running or starting. A failed re-promotion of a
            // service that is already active leaves that run untouched.
            if (commandServer == null && !startInProgress) {
                ServiceStateHolder.updateState {
                    ServiceSnapshot(
                        ServiceState.Stopped,
                        it.startedAt,
                        "android: cannot start foreground service: " + LibboxSupport.describeError(e),
                        it.generation,
                    )
                }
                stopSelf()
            }
            return
        }
        // A stop that arrived before this instance existed ends it instead of starting.
        if (pendingStop) {
            pendingStop = false
            // If a core server is up or a start is underway, the queued stop is dropped and the
            // normal state checks below decide what happens.
            if (commandServer == null && !startInProgress) {
                notification.shutdown()
                stopSelf()
                return
            }
        }
        // Stopped always goes on to start. Starting goes on only when this instance has no start
        // in flight. Stopping queues the start, and Started or any other status ignores it.
        when (ServiceStateHolder.state.status) {
            ServiceState.Stopped -> {}

            ServiceState.Starting -> {
                if (startInProgress) return
            }

            ServiceState.Stopping -> {
                pendingStart = true
                return
            }

            else -> return
        }
        // Set on the main thread before the status changes, so a second start request arriving
        // meanwhile returns in the Starting branch.
        startInProgress = true
        ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Starting, it.startedAt, null, it.generation) }
        scope.launch(Dispatchers.IO) { ServiceStartJob(this@SingBoxVpnService).run() }
    }

    /**
     * Runs on the IO dispatcher. Any exception becomes a stop carrying the error message, so the
     * status never stays stuck at Starting after a failure.
     */
    suspend fun doStart() {
        try {
            LibboxSupport.setup(this)
            val lastConfig = LibboxSupport.readLastConfig(this)
                ?: error("android: no configuration, start the VPN from the app first")
            // A non-null result from prepare means the user has not yet granted VPN consent; that
            // has to happen from an activity, not from here.
            val permission = prepare(this)
            if (permission != null) {
                error("android: missing VPN permission")
            }
            // Checked after each blocking step: if a stop has moved the status to Stopping in the
            // meantime, the start gives up and leaves cleanup to serviceStopWork.
            if (!isStarting()) return
            NetworkTracker.register(this)
            var server = commandServer
            // An existing server is reused, so a start replayed after a stop, or a repeated start,
            // does not create a second command server.
            if (server == null) {
                server = Libbox.newCommandServer(this, platform)
                server.start()
                commandServer = server
            }
            if (!isStarting()) return
            // This is where the core applies the configuration and, with auto route, calls back
            // into openTun to set up the TUN.
            server.startOrReloadService(lastConfig, OverrideOptions())
            if (!isStarting()) return
            if (server.needWIFIState()) {
                Log.w(TAG, "configuration uses WIFI rules: reading the SSID needs location permission")
            }
            // Switches to the main thread so startInProgress is only ever changed on the same thread
            // that reads it in requestStart; ServiceStartJob then moves the status to Started.
            withContext(Dispatchers.Main) {
                startInProgress = false
            }
        } catch (exception: Exception) {
            Log.e(TAG, "start service", exception)
            val message = LibboxSupport.describeError(exception)
            withContext(Dispatchers.Main) {
                startInProgress = false
                // requestStop first sets Stopping with the message, and serviceStopWork later sets
                // Stopped with the same message, so the error outlives the teardown.
                requestStop(message, ui = false)
            }
        }
    }

    private fun isStarting(): Boolean = ServiceStateHolder.state.status == ServiceState.Starting

    /**
     * Returns false both for packages that are not installed and for packages hidden by Android
     * 11+ package visibility; the log hint covers both cases.
     */
    private fun isPackageVisible(packageName: String): Boolean =
        runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess

    fun updateIdleMode() {
        val powerManager = getSystemService(PowerManager::class.java)
        // Idle changes that arrive before the core server exists are dropped, not queued.
        if (powerManager != null && commandServer != null) {
            idleUpdates.trySend(powerManager.isDeviceIdleMode)
        }
    }

    internal fun closeTun() {
        // The field is cleared before closing, so no other reader picks up a descriptor that is
        // being closed. A close failure is ignored.
        val fd = tunFd
        tunFd = null
        runCatching { fd?.close() }
    }

    override fun onDestroy() {
        unregisterReceivers()
        idleUpdates.close()
        if (instance === this) instance = null
        val server = commandServer
        // Nothing was started, so there is nothing to release.
        if (server == null && ServiceStateHolder.state.status == ServiceState.Stopped) {
            super.onDestroy()
            return
        }
        // Both fields are cleared at once, and the blocking close calls run on the IO dispatcher
        // so onDestroy returns without waiting for them.
        commandServer = null
        val fd = tunFd
        tunFd = null
        scope.launch(Dispatchers.IO) {
            runCatching { server?.close() }
            runCatching { fd?.close() }
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        requestStop(reason = "android: VPN permission revoked", ui = false)
    }

    /**
     * A null reason clears the error when the stop completes. A non-null reason becomes the error
     * shown with Stopped.
     */
    internal fun requestStop(reason: String? = null, ui: Boolean) {
        if (ui) {
            pendingStart = false
        }
        when (ServiceStateHolder.state.status) {
            // Already stopped: the service is only ended when no core server is left.
            ServiceState.Stopped -> {
                if (commandServer == null) stopSelf()
            }

            // A stop is already running; serviceStopWork will finish it, so this call changes
            // nothing.
            ServiceState.Stopping -> {}

            else -> {
                ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Stopping, it.startedAt, reason, it.generation) }
                notification.shutdown()
                // The server is captured now, so the stop work closes exactly this instance even
                // if the field changes before the IO task runs.
                val server = commandServer
                scope.launch(Dispatchers.IO) { serviceStopWork(ui, server, reason) }
            }
        }
    }

    private suspend fun serviceStopWork(
        byUser: Boolean,
        server: CommandServer?,
        reason: String?,
    ) {
        // Clears wasRunning after a user stop and releases the server, the TUN and the network
        // callback under the lifecycle lock, so it cannot interleave with a start.
        ServiceStopJob(byUser, this, server, reason.orEmpty()).run()
        // A failed close is only logged, so teardown always goes on to close the TUN and reach
        // Stopped.
        runCatching { server?.close() }
            .onFailure { writeDebugMessage("commandServer.close: $it") }
        // The field is cleared only if it still holds the server that was just closed, so a newer
        // server set in the meantime is kept.
        if (commandServer === server) commandServer = null
        closeTun()
        systemProxyAvailable = false
        withContext(Dispatchers.Main) {
            startInProgress = false
            ServiceStateHolder.updateState { ServiceSnapshot(ServiceState.Stopped, it.startedAt, reason, it.generation) }
            // A queued start is only replayed after a stop that did not come from the UI. For
            // example, a start queued during a revoke-triggered stop restarts the VPN, while after
            // a user stop the service ends.
            if (pendingStart && !byUser) {
                pendingStart = false
                requestStart()
            } else {
                stopSelf()
            }
        }
    }

    internal suspend fun reload() {
        // Checked before taking the lock so a reload against a stopped service fails at once. It
        // is checked again inside the lock, because the state may change while waiting.
        if (!ServiceStateHolder.isRunning()) {
            throw LibboxSupport.notRunningError()
        }
        lifecycle.withLock {
            val server = commandServer
            if (!ServiceStateHolder.isRunning() || server == null) {
                throw LibboxSupport.notRunningError()
            }
            val lastConfig = LibboxSupport.readLastConfig(this)
                ?: throw ServiceException("START_FAILED", "android: no configuration")
            try {
                server.startOrReloadService(lastConfig, OverrideOptions())
            } catch (e: Exception) {
                val message = LibboxSupport.describeError(e)
                // A failed reload stops the service with the message and then also rethrows it, so
                // the caller and the state both carry the error.
                withContext(Dispatchers.Main) { requestStop(message, ui = false) }
                throw ServiceException("START_FAILED", message)
            }
            withContext(Dispatchers.Main) {
                // A successful reload clears any earlier error but leaves the status as it is.
                ServiceStateHolder.updateState { ServiceSnapshot(it.status, it.startedAt, null, it.generation) }
            }
        }
    }

    /**
     * Called by the core during start or reload. It builds and establishes the TUN from the core's
     * TunOptions and returns the raw descriptor number for the core to read and write.
     */
    internal fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) {
            error("android: missing VPN permission")
        }
        val opts = settings.loadOptions()
        val builder = Builder()
            .setSession(opts.sessionName ?: AppIconUtils.getAppLabel(this))
            .setMtu(options.getMTU())

        val configIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (configIntent != null) {
            // Request code 1 keeps this PendingIntent apart from the notification intents, which
            // use codes 0 and 2.
            builder.setConfigureIntent(
                PendingIntent.getActivity(
                    this,
                    1,
                    configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
            // The TUN is tied to the network NetworkTracker reports as the default, if it has one.
            NetworkTracker.defaultNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        }

        val inet4Address = options.getInet4Address().toPrefixes()
        val inet6Address = options.getInet6Address().toPrefixes()
        (inet4Address + inet6Address).forEach {
            builder.addAddress(it.address(), it.prefix())
        }

        if (options.getAutoRoute()) {
            // DNS servers are added unless the DNS mode is "disabled". A list that fails to
            // convert is treated as empty, so no DNS server is added.
            if (options.getDNSMode()?.value != "disabled") {
                runCatching { LibboxSupport.toStringList(options.getDNSServerAddress()) }.getOrDefault(emptyList())
                    .forEach { builder.addDnsServer(it) }
            }

            // From API 33 the builder accepts IpPrefix routes and route exclusions; older versions
            // only get the plain route ranges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addRoutesTiramisu(
                    builder,
                    options,
                    inet4Address.isNotEmpty(),
                    inet6Address.isNotEmpty(),
                )
            } else {
                (options.getInet4RouteRange().toPrefixes() + options.getInet6RouteRange().toPrefixes())
                    .forEach { builder.addRoute(it.address(), it.prefix()) }
            }

            val includePackage = LibboxSupport.toStringList(options.getIncludePackage())
            val excludePackage = LibboxSupport.toStringList(options.getExcludePackage())
            var allowedCount = 0
            // Packages that are not visible are skipped with a warning, so one missing app does
            // not fail the whole start.
            includePackage.forEach {
                if (!isPackageVisible(it)) {
                    Log.w(TAG, "include_package: $it is not installed or not visible$VISIBILITY_HINT")
                    return@forEach
                }
                try {
                    builder.addAllowedApplication(it)
                    allowedCount++
                } catch (_: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "include_package: $it is not installed or not visible$VISIBILITY_HINT")
                }
            }
            // If every listed include package was skipped, the start fails: the builder would
            // otherwise apply no allow list and route all apps.
            if (includePackage.isNotEmpty() && allowedCount == 0) {
                error(
                    "android: none of the include_package apps is installed or visible to the " +
                        "app (${includePackage.joinToString()})$VISIBILITY_HINT",
                )
            }
            // VpnService.Builder rejects mixing allowed and disallowed applications, so the
            // exclude list only applies when the include list is empty.
            if (includePackage.isEmpty()) {
                for (packageName in excludePackage) {
                    if (!isPackageVisible(packageName)) {
                        Log.w(TAG, "exclude_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                        continue
                    }
                    try {
                        builder.addDisallowedApplication(packageName)
                    } catch (_: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "exclude_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                    }
                }
            }
        }

        // Reset first so the flag only stays true when this TUN actually carries the HTTP proxy.
        systemProxyAvailable = false
        // setHttpProxy exists only from API 29, so on older versions the proxy option is ignored
        // and systemProxyAvailable stays false.
        if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.getHTTPProxyServer(),
                    options.getHTTPProxyServerPort(),
                    LibboxSupport.toStringList(options.getHTTPProxyBypassDomain()),
                ),
            )
            systemProxyAvailable = true
        }

        // establish returns null when VPN consent is missing or has been revoked; that is turned
        // into an exception for the core.
        val pfd = builder.establish()
            ?: error("android: the application is not prepared or is revoked")
        // The new descriptor is stored before the old one is closed, so during a reload tunFd
        // never points at a closed descriptor.
        val oldTun = tunFd
        tunFd = pfd
        runCatching { oldTun?.close() }
        return pfd.fd
    }

    private fun addRoutesTiramisu(
        builder: Builder,
        options: TunOptions,
        hasInet4Address: Boolean,
        hasInet6Address: Boolean,
    ) {
        val inet4Routes = options.getInet4RouteAddress().toPrefixes()
        if (inet4Routes.isNotEmpty()) {
            inet4Routes.forEach { builder.addRoute(it.toIpPrefix()) }
        } else if (hasInet4Address) {
            builder.addRoute("0.0.0.0", 0)
        }
        val inet6Routes = options.getInet6RouteAddress().toPrefixes()
        if (inet6Routes.isNotEmpty()) {
            inet6Routes.forEach { builder.addRoute(it.toIpPrefix()) }
        } else if (hasInet6Address) {
            builder.addRoute("::", 0)
        }
        (options.getInet4RouteExcludeAddress().toPrefixes() +
            options.getInet6RouteExcludeAddress().toPrefixes())
            .forEach { builder.excludeRoute(it.toIpPrefix()) }
    }

    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    /**
     * Drains the iterator once into a list so callers can check isEmpty and iterate again. A null
     * iterator yields an empty list.
     */
    private fun RoutePrefixIterator?.toPrefixes(): List<RoutePrefix> {
        if (this == null) return emptyList()
        val prefixes = ArrayList<RoutePrefix>()
        while (hasNext()) {
            prefixes.add(next())
        }
        return prefixes
    }

    internal fun cancelCoreNotification(identifier: String, typeId: Int) {
        // Uses the same identifier and typeId pair as notify in showCoreNotification, so this
        // cancels exactly that notification.
        NotificationManagerCompat.from(this).cancel(identifier, typeId)
    }

    internal fun showCoreNotification(notification: Notification) {
        // The notification fields are also forwarded through MainThreadHub as a map, whether or
        // not the system notification below appears.
        MainThreadHub.emitNotification(
            mapOf(
                "identifier" to notification.identifier,
                "typeName" to notification.typeName,
                "typeId" to notification.typeID,
                "title" to notification.title,
                "subtitle" to notification.subtitle,
                "body" to notification.body,
                "openUrl" to notification.openURL,
            ),
        )
        // One channel per core notification type, for example typeID 3 gives the channel
        // sing_box_core_3.
        val channelId = "sing_box_core_${notification.typeID}"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null) {
                // A blank or null type name would give a channel with no readable name, so
                // "sing-box" is used instead.
                val typeName = notification.typeName?.takeUnless { it.isBlank() } ?: "sing-box"
                manager.createNotificationChannel(
                    NotificationChannel(channelId, typeName, NotificationManager.IMPORTANCE_DEFAULT),
                )
            }
        }

        val options = settings.loadOptions()
        val builder = NotificationCompat.Builder(this, channelId)
            .setShowWhen(false)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .setSmallIcon(AppIconUtils.resolveIconResource(this, options.icon))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)

        val subtitle = notification.subtitle
        if (!subtitle.isNullOrBlank()) {
            builder.setSubText(notification.subtitle)
        }

        val openURL = notification.openURL
        // A non-blank openURL opens that URL with request code 2. Otherwise the app's launch
        // activity is used with request code 0, and if there is none, no content intent is set.
        val contentIntent = if (!openURL.isNullOrBlank()) {
            PendingIntent.getActivity(
                this,
                2,
                Intent(Intent.ACTION_VIEW, Uri.parse(openURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                ?.let {
                    PendingIntent.getActivity(
                        this,
                        0,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }

        try {
            // Any Throwable from notify is logged and swallowed, so a notification problem never
            // disturbs the VPN.
            NotificationManagerCompat.from(this).notify(notification.identifier, notification.typeID, builder.build())
        } catch (t: Throwable) {
            Log.w(TAG, "show notification: ${t.message}")
        }
    }

    private fun registerReceivers() {
        if (receiverRegistered) return
        val filter = IntentFilter()
        filter.addAction(stopAction(this))
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver the stop action to this receiver.
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterReceivers() {
        if (!receiverRegistered) return
        // A failed unregister is ignored, and the flag is cleared either way.
        runCatching { unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    companion object {
        const val ACTION_START: String = "com.lantatra.sing_box.action.START"

        private const val TAG = "sing_box"
        private const val VISIBILITY_HINT =
            "; on Android 11+ declare QUERY_ALL_PACKAGES or a <queries> entry for it in the app manifest"

        /**
         * Shared by all service instances; the SupervisorJob keeps one failed child from
         * cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        @Volatile
        var instance: SingBoxVpnService? = null
            /**
             * Only this class sets it: onCreate sets it, and onDestroy clears it only if it still
             * points to the instance being destroyed.
             */
            private set

        // Checked and cleared by requestStart: a queued stop ends the service instead of starting it.
        @Volatile
        var pendingStop = false

        /**
         * The same action as the notification's Stop button sends: built from the package name, so
         * a package a.b gives a.b.sing_box.STOP and the action stays unique to each app.
         */
        fun stopAction(context: Context): String = ServiceIntents.getStopAction(context)
    }
}
