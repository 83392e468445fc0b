/*
 * Declares the client-telemetry API entry for Google Play services and a GoogleApi handle over it.
 * The static block builds API once, when the class loads, from a fresh client key and a builder.
 * The constructor ignores activity and passes the rest to GoogleApi.
 */
package telemetry.client;

import android.app.Activity;
import android.content.Context;

import builders.ClientBuilder;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class ClientTelemetryHost extends GoogleApi<TelemetryLoggingOptions> {

    public static final Api<TelemetryLoggingOptions> API;

    static {
        // The key is typed to TelemetryClient, tying this API to that client class.
        Api.ClientKey<TelemetryClient> clientKey = new Api.ClientKey<>();
        ClientBuilder clientBuilder = new ClientBuilder(2);
        API = new Api<>("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public ClientTelemetryHost(Context context, Activity activity, Api<TelemetryLoggingOptions> api, TelemetryLoggingOptions options, GoogleApi.Settings settings) {
        super(context, api, options, settings);
    }
}
