/*
 * Tracks the device's default network for the VPN service through process-wide static state.
 * register, guarded by lock, obtains the ConnectivityManager, installs the shared
 * DefaultNetworkCallback once and seeds defaultNetwork; unregister removes the callback and clears
 * defaultNetwork. updateUnderlyingNetwork tells the running VPN service which network carries its
 * traffic. updateDefaultInterface reports a network's interface name, index and metered state to
 * the libbox listener, and does nothing until register has set connectivityManager and a listener
 * is present.
 */
package com.lantatra.sing_box.service;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

import com.lantatra.sing_box.util.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.Lazy;
import kotlin.LazyKt;

import plugin.calls.ServiceFactory;

public final class NetworkTracker {

    /**
     * Serializes register and unregister, so the registered flag and the actual callback
     * registration change together.
     */
    public static final Object lock = new Object();
    /**
     * Both lazies are built on the first getValue, which happens only inside register on releases
     * whose branch uses them; older releases never create them.
     */
    public static final Lazy handler = LazyKt.lazy(new ServiceFactory(2));
    public static final Lazy networkRequest = LazyKt.lazy(new ServiceFactory(3));
    public static ConnectivityManager connectivityManager;
    /**
     * Cleared by every unregister and filled by register only when empty, so a stored network
     * survives repeated register calls.
     */
    public static volatile Network defaultNetwork;
    /**
     * Guarded by lock; it is set after the registration attempt, so a second register call never
     * installs the callback twice.
     */
    public static boolean registered;
    /**
     * While this is null, updateDefaultInterface returns immediately without reporting anything.
     */
    public static volatile InterfaceUpdateListener interfaceListener;
    public static final DefaultNetworkCallback networkCallback = new DefaultNetworkCallback();

    public static final void updateUnderlyingNetwork(Network network) {
        // With no running VPN service instance there is nothing to update.
        VpnService service = SingBoxVpnService.Companion.getInstance();
        if (service == null) {
            return;
        }
        Object outcome;
        try {
            // A null network passes null, and any other network passes a one-element array;
            // failures are logged rather than thrown to the caller.
            outcome = Result.constructor_impl(service.setUnderlyingNetworks(network != null ? new Network[]{network} : null));
        } catch (Throwable th) {
            outcome = Result.constructor_impl(ResultKt.createFailure(th));
        }
        Throwable exceptionOrNull = Result.exceptionOrNull_impl(outcome);
        if (exceptionOrNull != null) {
            Log.w("sing_box", "set underlying networks", exceptionOrNull);
        }
    }

    public static void register(SingBoxVpnService service) {
        synchronized(lock) {
            // The manager is refreshed on every call, even when the callback is already
            // registered.
            NetworkTracker.connectivityManager = service.getApplicationContext().getSystemService(ConnectivityManager.class);
            if (!NetworkTracker.registered) {
                ConnectivityManager manager = NetworkTracker.connectivityManager;
                Intrinsics.checkNotNull(manager);
                DefaultNetworkCallback callback = NetworkTracker.networkCallback;
                try {
                    // S+ and P–R register with the shared request, O–O_MR1 track the default
                    // network on the handler, and older releases have no handler overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Object request = NetworkTracker.networkRequest.getValue();
                        Intrinsics.checkNotNullExpressionValue(request, "getValue(...)");
                        manager.registerBestMatchingNetworkCallback(((NetworkRequest)request), callback, ((Handler)NetworkTracker.handler.getValue()));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Object request = NetworkTracker.networkRequest.getValue();
                        Intrinsics.checkNotNullExpressionValue(request, "getValue(...)");
                        manager.requestNetwork(((NetworkRequest)request), callback, ((Handler)NetworkTracker.handler.getValue()));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.registerDefaultNetworkCallback(callback, ((Handler)NetworkTracker.handler.getValue()));
                    } else {
                        manager.registerDefaultNetworkCallback(callback);
                    }
                } catch (RuntimeException ex) {
                    Log.w("sing_box", "register network callback", ex);
                }
                NetworkTracker.registered = true;
            }
            // Seeds from the active network only when the field is empty, for example right after
            // unregister cleared it.
            if (NetworkTracker.defaultNetwork == null) {
                NetworkTracker.defaultNetwork = NetworkTracker.connectivityManager.getActiveNetwork();
            }
        }
    }

    public static void unregister() {
        synchronized(lock) {
            if (NetworkTracker.registered) {
                try {
                    ConnectivityManager manager = NetworkTracker.connectivityManager;
                    Unit unit;
                    if (manager != null) {
                        // Failures while unregistering are caught and discarded, and the flag is
                        // cleared either way, so a later register installs the callback again.
                        manager.unregisterNetworkCallback(NetworkTracker.networkCallback);
                        unit = Unit.INSTANCE;
                    } else {
                        unit = null;
                    }
                    Result.constructor_impl(unit);
                } catch (Throwable th) {
                    Result.constructor_impl(ResultKt.createFailure(th));
                }
                NetworkTracker.registered = false;
            }
            NetworkTracker.defaultNetwork = null;
        }
    }

    public static void updateDefaultInterface(Network network) {
        try {
            String name;
            InterfaceUpdateListener listener = NetworkTracker.interfaceListener;
            // Without a listener, or without a manager from register, there is nothing to notify,
            // so the call returns silently.
            if (listener == null) {
                return;
            }
            ConnectivityManager manager = NetworkTracker.connectivityManager;
            if (manager == null) {
                return;
            }
            if (network == null) {
                try {
                    // A missing network is reported as an empty name with index -1 and not
                    // metered; a failure from the listener is discarded.
                    listener.updateDefaultInterface("", (-1), false, false);
                    Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable th) {
                    Result.constructor_impl(ResultKt.createFailure(th));
                }
                return;
            }
            // The interface may not be known yet right after the network appears, so retry for a while.
            for (int attempt = 0; attempt < 10; ++attempt) {
                // Each attempt needs both an interface name from the link properties and a
                // matching NetworkInterface. If either is missing, the loop sleeps 100 ms and
                // tries again, so it gives up after about 1 second (10 × 100 ms) without
                // reporting.
                LinkProperties properties = manager.getLinkProperties(network);
                name = properties == null ? null : properties.getInterfaceName();
                if (name != null) {
                    Object lookup;
                    try {
                        NetworkInterface iFace = NetworkInterface.getByName(name);
                        // A lookup that throws and a lookup that finds no interface both yield
                        // null and fall through to the retry.
                        lookup = Result.constructor_impl((iFace == null ? null : Integer.valueOf(iFace.getIndex())));
                    } catch (Throwable th) {
                        lookup = Result.constructor_impl(ResultKt.createFailure(th));
                    }
                    Object result = (Result.isFailure_impl(lookup) ? null : lookup);
                    if (result != null) {
                        int index = ((Integer)result).intValue();
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        // Metered unless the network reports NOT_METERED; a network with no
                        // capabilities at all is treated as unmetered.
                        boolean metered = capabilities == null ? false : !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                        Object outcome;
                        try {
                            listener.updateDefaultInterface(name, index, metered, false);
                            outcome = Result.constructor_impl(Unit.INSTANCE);
                        } catch (Throwable th) {
                            outcome = Result.constructor_impl(ResultKt.createFailure(th));
                        }
                        Throwable t = Result.exceptionOrNull_impl(outcome);
                        if (t != null) {
                            Log.w("sing_box", "update default interface", t);
                        }
                        return;
                    }
                }
                Thread.sleep(100L);
            }
        } catch (Throwable thrown) {
            // Any throwable, including an InterruptedException from the sleep, propagates
            // unchanged to the caller.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as from Thread.sleep) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
