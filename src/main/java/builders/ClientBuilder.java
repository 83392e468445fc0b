/*
 * Gives an API definition a client builder whose buildClient makes a TelemetryClient. Context,
 * looper, settings, options, callbacks and failure listener go straight to its constructor,
 * whatever kind was given.
 */
package builders;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import telemetry.client.TelemetryClient;

/**
 * Builds the client of an API definition; kind 2 builds the client-telemetry client.
 */
public final class ClientBuilder extends Api.AbstractClientBuilder<TelemetryClient, TelemetryLoggingOptions> {
    public final int kind;

    public ClientBuilder(int kind) {
        this.kind = kind;
    }

    /**
     * A new client is made on every call.
     */
    @Override
    public final TelemetryClient buildClient(Context context, Looper looper, ClientSettings settings, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
        return new TelemetryClient(context, looper, settings, options, callbacks, failureListener);
    }
}
