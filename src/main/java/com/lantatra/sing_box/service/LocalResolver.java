/*
 * Answers libbox's local DNS requests with Android's DnsResolver, always on the network recorded
 * in NetworkTracker.defaultNetwork. exchange sends a raw DNS message, and lookup resolves a name
 * to address strings. Each registers a cancel handler on the context, starts an asynchronous query
 * whose callback runs on a shared executor, blocks the calling thread on the ErrorLatch and then
 * rethrows any error stored there. Below API 29, lookup instead resolves synchronously with
 * Network.getAllByName. Failures reach the caller unchecked through sneakyThrow.
 */
package com.lantatra.sing_box.service;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalResolver implements LocalDNSTransport {
    /**
     * Single shared instance; the constructor is private, and PlatformInterfaceImpl hands out this
     * object.
     */
    public static final LocalResolver INSTANCE = new LocalResolver();

    /**
     * DNS response code for a name that does not exist, reported on the pre-Q lookup path.
     */
    private static final int RCODE_NXDOMAIN = 3;

    /**
     * Cached pool that runs the DnsResolver callbacks, so the thread blocked in exchange or lookup
     * is never the one needed to release itself.
     */
    private static final ExecutorService executor =
            Executors.newCachedThreadPool(new ResolverThreadFactory());

    private LocalResolver() {}

    /**
     * Public entry point that only delegates to the private cancel helper. onLookupCancel and
     * createThread below have the same shape.
     */
    public static void onExchangeCancel(CancellationSignal signal, ErrorLatch errorLatch) {
        exchangeCancel(signal, errorLatch);
    }

    public static Thread createThread(Runnable runnable) {
        return newDaemonThread(runnable);
    }

    public static void onLookupCancel(CancellationSignal signal, ErrorLatch errorLatch) {
        lookupCancel(signal, errorLatch);
    }

    @Override
    public boolean raw() {
        // Raw exchange needs DnsResolver.rawQuery, which exists only from API 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) {
        try {
            Network defaultNetwork = NetworkTracker.defaultNetwork;
            if (defaultNetwork == null) {
                // Without a tracked default network there is nothing to query. This exception
                // leaves through sneakyThrow like any other.
                throw new IllegalStateException("missing default interface");
            }
            final ErrorLatch errorLatch = new ErrorLatch();
            CancellationSignal signal = new CancellationSignal();
            // The handler gets the same signal and latch as the query, so a cancellation can stop
            // the platform query and release the waiting thread.
            ctx.onCancel(new CancelHandler(signal, errorLatch, 0));
            DnsResolver.getInstance().rawQuery(defaultNetwork, message, DnsResolver.FLAG_EMPTY, executor, signal,
                    new DnsAnswerCallback(ctx, errorLatch, 0));
            // await has no timeout, so the call returns only after the latch is counted down or
            // the thread is interrupted.
            errorLatch.latch.await();
            // The stored error is rethrown as is, and a null error means the callback finished
            // normally.
            Throwable error = errorLatch.error.get();
            if (error != null) {
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) {
        try {
            Network defaultNetwork = NetworkTracker.defaultNetwork;
            if (defaultNetwork == null) {
                throw new IllegalStateException("missing default interface");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                InetAddress[] addresses;
                try {
                    // UnknownHostException is mapped to NXDOMAIN (3) through errorCode, and
                    // success is never called for that name.
                    addresses = defaultNetwork.getAllByName(domain);
                } catch (UnknownHostException e) {
                    ctx.errorCode(RCODE_NXDOMAIN);
                    return;
                }
                ArrayList<String> hostAddresses = new ArrayList<>();
                for (InetAddress address : addresses) {
                    String hostAddress = address.getHostAddress();
                    if (hostAddress != null) {
                        hostAddresses.add(hostAddress);
                    }
                }
                ctx.success(String.join("\n", hostAddresses));
                return;
            }
            final ErrorLatch errorLatch = new ErrorLatch();
            CancellationSignal signal = new CancellationSignal();
            ctx.onCancel(new CancelHandler(signal, errorLatch, 1));
            DnsAnswerCallback callback = new DnsAnswerCallback(ctx, errorLatch, 1);
            Integer queryType;
            // The last character of the network name picks the record type: "udp4" gives TYPE_A,
            // "tcp6" gives TYPE_AAAA, and anything else uses the overload without a type, which
            // asks for both A and AAAA.
            if (network.endsWith("4")) {
                queryType = DnsResolver.TYPE_A;
            } else if (network.endsWith("6")) {
                queryType = DnsResolver.TYPE_AAAA;
            } else {
                queryType = null;
            }
            DnsResolver resolver = DnsResolver.getInstance();
            if (queryType != null) {
                resolver.query(defaultNetwork, domain, queryType, DnsResolver.FLAG_EMPTY, executor, signal, callback);
            } else {
                resolver.query(defaultNetwork, domain, DnsResolver.FLAG_EMPTY, executor, signal, callback);
            }
            errorLatch.latch.await();
            Throwable error = errorLatch.error.get();
            if (error != null) {
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Cancels the platform query, then passes a CancellationException to the latch's signalError
     * so the blocked call has an error to rethrow.
     */
    private static void exchangeCancel(CancellationSignal signal, ErrorLatch errorLatch) {
        signal.cancel();
        errorLatch.signalError(new CancellationException("dns query cancelled"));
    }

    private static void lookupCancel(CancellationSignal signal, ErrorLatch errorLatch) {
        signal.cancel();
        errorLatch.signalError(new CancellationException("dns query cancelled"));
    }

    /**
     * A daemon thread does not keep the JVM alive, and every thread made here is named
     * "sing-box-dns".
     */
    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "sing-box-dns");
        thread.setDaemon(true);
        return thread;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T does nothing at runtime, so the original throwable
        // propagates. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
