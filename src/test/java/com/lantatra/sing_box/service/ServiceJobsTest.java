/*
 * Tests the VPN service the way Android drives it (intents, broadcasts, tile clicks, network and
 * power callbacks) and the way the core drives it (calls on another thread). Four shadows replace
 * the system DNS resolver, socket protection, connection-owner lookup, and tile-listening
 * requests, and record what they get. Service state is held in statics: setUp resets the state
 * holder, tile observation, pending stop, network tracker and networks, so each test begins
 * Stopped with no callbacks. Tests wait on states with `await`, which polls for up to 3 seconds.
 */
package com.lantatra.sing_box.service;

import static com.lantatra.sing_box.core.ServiceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.*;
import android.app.Notification;
import android.content.*;
import android.net.*;
import android.net.DnsResolver.Callback;
import android.os.*;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import com.lantatra.sing_box.core.*;
import com.lantatra.sing_box.example.*;
import io.nekohasekai.libbox.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The service's jobs, each driven as Android (intents, callbacks) or the core (calls) drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceJobsTest.Dns.class, ServiceJobsTest.Vpn.class, ServiceJobsTest.Net.class, ServiceJobsTest.Ui.class})
public class ServiceJobsTest {
  // The smallest config the service starts from: only a tun inbound with one address.
  static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]}]}";
  final Application app = RuntimeEnvironment.getApplication();
  final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
  final PowerManager power = app.getSystemService(PowerManager.class);
  final NotificationManager nm = app.getSystemService(NotificationManager.class);
  Host host;

  @Before
  public void setUp() {
    // The statics outlive each test, so they are reset here before a new Host is built.
    ServiceStateHolder.state = new ServiceSnapshot(Stopped, null, null, 0);
    ServiceStateHolder.listeners.clear();
    SingBoxTileService.observing.set(false);
    SingBoxVpnService.Companion.setPendingStop(false);
    NetworkTracker.unregister();
    shadowOf(cm).clearAllNetworks();
    host = new Host(app);
    // "On" becomes the notification's text, with traffic rates later appended to it.
    host.call("initialize", Map.of("android", Map.of("notificationContent", "On")));
    ShadowVpnService.setPrepareResult(null);
  }

  @After
  public void stop() {
    host.call("stop", Map.of());
    // Every test ends by stopping and waiting for Stopped, then a short run flushes what the stop
    // posted.
    await(Stopped);
    Host.run(50);
  }

  static ServiceSnapshot await(ServiceState status) {
    // Up to 150 rounds of 20 ms, 3 seconds in all. On failure the message shows the whole
    // snapshot.
    for (int i = 0; i < 150 && status() != status; i++) Host.run(20);
    assertEquals("" + ServiceStateHolder.state, status, status());
    return ServiceStateHolder.state;
  }

  static ServiceState status() { return ServiceStateHolder.state.status; }

  SingBoxVpnService start() {
    host.call("start", Map.of("config", CONFIG));
    await(Started);
    return SingBoxVpnService.Companion.getInstance();
  }

  static void fromCore(Runnable call) {
    // Runs the call on its own thread, as the core does, while the host keeps running in 10 ms
    // steps. Any work the call hands to the main looper is then done while it waits.
    var thread = new Thread(call);
    thread.start();
    while (thread.isAlive()) Host.run(10);
  }

  // The notification the service posts, read by its id with no tag; null once removed.
  Notification shown() { return shadowOf(nm).getNotification(null, 23308); }

  String text() { return String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TEXT)); }

  @Test
  public void notificationShowsTrafficWhileScreenOnAndStopActionStops() throws Exception {
    var controller = start().notification;
    assertNotNull(nm.getNotificationChannel(shown().getChannelId()));
    assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), shown().extras.getCharSequence(Notification.EXTRA_TITLE));
    // Waits up to 100 rounds of 20 ms for the text to change from plain "On" to the version with
    // rates.
    for (int i = 0; i < 100 && text().equals("On"); i++) Host.run(20);
    // The configured content, followed by upload and download rates per second.
    assertTrue(text().matches("On \u00b7 \u2191 .+/s  \u2193 .+/s"));
    // Turning the screen off drops the screen watcher, and turning it on creates a new one.
    shadowOf(power).turnScreenOn(false);
    Host.run(50);
    assertNull(controller.screenWatcher);
    shadowOf(power).turnScreenOn(true);
    Host.run(50);
    assertNotNull(controller.screenWatcher);
    // The first action stops the VPN: the service ends with no error, and the notification is
    // removed.
    shown().actions[0].actionIntent.send();
    assertNull(await(Stopped).error);
    assertNull(shown());
  }

  @Test
  public void tileShowsStateStartsWithConsentAndConfigAndStops() {
    // The tile option must be on for the tile service to be used.
    host.call("setServiceOptions", Map.of("quickSettingsTile", true));
    var tile = Robolectric.buildService(SingBoxTileService.class).create().get();
    tile.onStartListening();
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    // With no saved config, a click leaves the service Stopped.
    tile.onClick();
    Host.run(100);
    assertEquals(Stopped, status());
    LibboxSupport.saveConfig(app, CONFIG);
    tile.onClick();
    await(Started);
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    // While stopping, the tile shows as unavailable; once Stopped, it is inactive.
    tile.onClick();
    assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
    await(Stopped);
    Host.run(20);
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    tile.onStopListening();
    // With the tile no longer listening, starting the VPN asks system UI to bind the tile.
    Ui.requests.clear();
    start();
    assertTrue(Ui.requests.contains(SingBoxTileService.componentName(app)));
  }

  @Test
  public void bootStartsTheVpnThatWasRunningAndFinishesTheBroadcast() throws Exception {
    host.call("setServiceOptions", Map.of("startOnBoot", true));
    // Stopping from the core side still leaves start-on-boot to restart the VPN. After a stop
    // through the host, a package-replaced broadcast leaves it stopped.
    fromCore(start()::serviceStop);
    await(Stopped);
    boot(Intent.ACTION_BOOT_COMPLETED);
    await(Started);
    stop();
    boot(Intent.ACTION_MY_PACKAGE_REPLACED);
    Host.run(200);
    assertEquals(Stopped, status());
  }

  void boot(String action) throws Exception {
    // A PendingResult made through Robolectric lets the test wait on the receiver. Its future
    // completes when the broadcast is finished, here within 5 seconds.
    BroadcastReceiver.PendingResult pending = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
        from(int.class, 0), from(String.class, null), from(Bundle.class, null), from(boolean.class, false));
    var receiver = new BootReceiver();
    receiver.setPendingResult(pending);
    receiver.onReceive(app, new Intent(action));
    shadowOf(pending).getFuture().get(5, TimeUnit.SECONDS);
  }

  /** A Wi-Fi network on loopback: a DNS server, a default route, unmetered. */
  Network loopback() throws Exception {
    var network = ShadowNetwork.newInstance(7);
    var link = new LinkProperties();
    link.setInterfaceName("lo");
    link.addDnsServer(InetAddress.getByName("127.0.0.53"));
    link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.1"), "lo"));
    var caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(1); // Wi-Fi
    shadowOf(caps).addCapability(12); // internet
    shadowOf(caps).addCapability(11); // not metered
    // The network is registered as connected, with the link and capabilities set next.
    shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(null, 1, 0, true, NetworkInfo.State.CONNECTED));
    shadowOf(cm).setLinkProperties(network, link);
    shadowOf(cm).setNetworkCapabilities(network, caps);
    return network;
  }

  @Test
  public void defaultNetworkFeedsTheInterfaceMonitorAndLocalDns() throws Exception {
    // The platform interface is built on the running service.
    var platform = new PlatformInterfaceImpl(start());
    var seen = new CopyOnWriteArrayList<String>();
    platform.startDefaultInterfaceMonitor((name, index, metered, c) -> seen.add(name + "/" + index + "/" + metered));
    var network = loopback();
    // The monitor registered the only network callback; it is fed the loopback network by hand.
    var callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
    callback.onAvailable(network);
    var dns = platform.localDNSTransport();
    assertTrue(dns.raw());
    var answer = new Answer();
    dns.exchange(answer, "query".getBytes());
    dns.lookup(answer, "ip", "localhost");
    dns.lookup(answer, "ip", "missing.test");
    // The raw query is echoed back, localhost gives its two addresses joined by a newline, and an
    // unknown name gives rcode 3.
    assertEquals(List.of("raw query", "127.0.0.1\n0:0:0:0:0:0:0:1", "rcode 3"), answer.got);
    var slow = new Answer();
    // The slow lookup blocks, so it runs on another thread. The loop waits until the lookup has
    // handed over its cancel function.
    var lookup = Executors.newSingleThreadExecutor().submit(() -> dns.lookup(slow, "ip", "slow.test"));
    while (slow.cancel == null) Thread.sleep(5);
    slow.cancel.invoke();
    // Cancelling makes the lookup fail with CancellationException and cancels the signal given to
    // the resolver.
    assertTrue(assertThrows(ExecutionException.class, () -> lookup.get(5, TimeUnit.SECONDS)).getCause() instanceof CancellationException);
    assertTrue(Dns.held.isCanceled());
    callback.onLost(network);
    int lo = java.net.NetworkInterface.getByName("lo").getIndex();
    // The monitor reports no interface (empty name, index -1) at registration, "lo" with its index
    // when available, and no interface again when lost.
    assertEquals(List.of("/-1/false", "lo/" + lo + "/false", "/-1/false"), seen);
    // With no default network left, a lookup throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> dns.lookup(answer, "ip", "localhost"));
  }

  // Records the DNS callbacks as text, in order; errno codes are ignored.
  static final class Answer implements ExchangeContext {
    final List<String> got = new CopyOnWriteArrayList<>();
    volatile Func cancel;
    public void rawSuccess(byte[] message) { got.add("raw " + new String(message)); }
    public void success(String addresses) { got.add(addresses); }
    public void errorCode(int code) { got.add("rcode " + code); }
    public void errnoCode(int code) {}
    public void onCancel(Func callback) { cancel = callback; }
  }

  static String list(StringIterator it) { return LibboxSupport.toStringList(it).toString(); }

  @Test
  public void platformAnswersInterfacesOwnerWifiNameProtectionAndRefusesTheRest() throws Exception {
    loopback();
    var platform = new PlatformInterfaceImpl(start());
    var lo = platform.getInterfaces().next();
    // The loopback interface reports its name, type 0, the DNS server and gateway from the link,
    // and that it is not metered.
    assertEquals("lo 0 [127.0.0.53] [127.0.0.1] false", lo.getName() + " " + lo.getType() + " " + list(lo.getDNSServer()) + " " + list(lo.getGateway()) + " " + lo.getMetered());
    assertTrue(list(lo.getAddresses()).contains("127.0.0.1/8"));
    Net.owner = 10123;
    shadowOf(app.getPackageManager()).setPackagesForUid(10123, "app.one", "app.two");
    // The owner uid comes from the shadow, and its first package is given as the user name.
    var owner = platform.findConnectionOwner(6, "127.0.0.1", 40000, "127.0.0.1", 53);
    assertEquals("10123 app.one [app.one, app.two]", owner.getUserId() + " " + owner.getUserName() + " " + list(owner.getAndroidPackageNames()));
    var wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setSSID("home");
    shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(wifi);
    assertEquals("home", platform.readWIFIState().getSSID());
    Settings.Global.putString(app.getContentResolver(), "device_name", "Pixel");
    assertEquals("Pixel", platform.tailscaleHostname());
    // Protecting a descriptor goes through the VpnService shadow, which records it.
    platform.autoDetectInterfaceControl(42);
    assertTrue(Vpn.fds.contains(42));
    // Shell, bridge, SFTP, user, SSH session and host key calls all throw IllegalStateException.
    for (Runnable call : List.<Runnable>of(platform::checkPlatformShell, () -> platform.createBridge(null), platform::lookupSFTPServer,
        () -> platform.lookupUser("root"), () -> platform.openShellSession(null, "sh", null, "", 80, 24), platform::readSystemSSHHostKey))
      assertThrows(IllegalStateException.class, call::run);
  }

  @Test
  public void coreStopsAndReloadsRevokeEndsWithErrorIdlePausesTheCore() {
    var service = start();
    var logs = host.listen("logs", null);
    // The saved config gets a new address. A reload from the core picks it up, and the builder
    // shows the new address.
    LibboxSupport.saveConfig(app, CONFIG.replace("172.19.0.1", "172.19.0.5"));
    fromCore(service::serviceReload);
    assertTrue(ShadowVpnBuilder.describe().contains("172.19.0.5/30"));
    // Device idle mode on, then off, must log the core pausing and then, later in the log, waking.
    shadowOf(power).setIsDeviceIdleMode(true);
    Host.run(100);
    shadowOf(power).setIsDeviceIdleMode(false);
    Host.run(100);
    String log = String.valueOf(logs.events);
    assertTrue(log, log.contains("core: paused") && log.indexOf("core: paused") < log.lastIndexOf("core: woken"));
    fromCore(service::serviceStop);
    assertNull(await(Stopped).error);
    // Revoking consent stops the service, with the revoke recorded as its error.
    start().onRevoke();
    assertEquals("android: VPN permission revoked", await(Stopped).error);
  }

  @Test
  public void startArrivingWhileStoppingIsReplayedAfterTheStop() {
    // Right after a revoke the service is still Stopping. A start intent arriving then is replayed
    // once the stop ends.
    start().onRevoke();
    assertEquals(Stopping, status());
    ServiceIntents.startService(app);
    Host.runServices();
    await(Started);
  }

  @Test
  public void stopBeforeTheServiceExistsEndsIt() throws Exception {
    // Start and stop are answered on the main looper alone. The service is never created, yet the
    // state ends Stopped with no instance.
    looperOnly(host.send("start", Map.of("config", CONFIG)));
    looperOnly(host.send("stop", Map.of()));
    Host.run(300);
    assertEquals(Stopped, status());
    assertNull(SingBoxVpnService.Companion.getInstance());
  }

  /** Runs the main looper until the reply comes, with no service started. */
  static void looperOnly(Host.Reply reply) throws InterruptedException {
    while (!reply.done) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  @Test
  public void failedStartEndsStoppedWithItsError() {
    // Started with no saved config, the service fails and ends Stopped with that error.
    app.startService(new Intent(app, SingBoxVpnService.class));
    for (int i = 0; i < 100 && ServiceStateHolder.state.error == null; i++) Host.run(20);
    assertEquals("android: no configuration, start the VPN from the app first", await(Stopped).error);
  }

  @Test
  public void networkCallbackUnregisteredAfterStop() {
    start();
    // While running, the tracker's callback is the only one registered; stopping removes it.
    assertEquals(Set.of(NetworkTracker.networkCallback), shadowOf(cm).getNetworkCallbacks());
    stop();
    assertEquals(Set.of(), shadowOf(cm).getNetworkCallbacks());
  }

  /** The system's resolver, loopback only: raw queries echo, slow.test waits for a cancel. */
  @Implements(DnsResolver.class)
  public static class Dns {
    static volatile CancellationSignal held;
    @Implementation
    protected void rawQuery(Network n, byte[] query, int flags, Executor e, CancellationSignal s, Callback<? super byte[]> c) {
      // Every raw query is answered with itself and rcode 0.
      e.execute(() -> c.onAnswer(query, 0));
    }

    @Implementation
    protected void query(Network n, String domain, int flags, Executor e, CancellationSignal s, Callback c) throws Exception {
      // localhost gives two addresses and rcode 0, and other names give none and rcode 3.
      // slow.test keeps its cancellation signal and never answers.
      var found = domain.equals("localhost") ? List.of(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("::1")) : List.of();
      if (domain.equals("slow.test")) held = s;
      else e.execute(() -> c.onAnswer(found, found.isEmpty() ? 3 : 0));
    }
  }

  /** The system's socket protection, recorded. */
  @Implements(VpnService.class)
  public static class Vpn extends ShadowVpnService {
    static final List<Integer> fds = new CopyOnWriteArrayList<>();
    @Implementation
    protected boolean protect(int fd) { return fds.add(fd); }
  }

  /** The system's connection table: one owner uid for all. */
  @Implements(ConnectivityManager.class)
  public static class Net extends ShadowConnectivityManager {
    /**
     * Every connection reports this uid; -1 until a test sets it.
     */
    static volatile int owner = -1;
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) { return owner; }
  }

  /** System UI: records the tiles that ask to be bound. */
  @Implements(StatusBarManager.class)
  public static class Ui extends ShadowTileRequest {
    static final List<ComponentName> requests = new CopyOnWriteArrayList<>();
    @Implementation
    protected void requestTileServiceListeningState(ComponentName component) { requests.add(component); }
  }
}
