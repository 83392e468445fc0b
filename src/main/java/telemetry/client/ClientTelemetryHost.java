package telemetry.client;

import apiclient.ApiClient;
import apiclient.ApiOptions;
import apiclient.ApiSettings;

import android.app.Activity;
import android.content.Context;

import apis.ApiDefinition;

import builders.ClientBuilder;

import keys.ClientKey;

public final class ClientTelemetryHost extends ApiClient {

    /**
     * Built once in the static block, so every reader shares the same key and builder instances.
     */
    public static final ApiDefinition API;

    static {
        ClientKey clientKey = new ClientKey(17);
        ClientBuilder clientBuilder = new ClientBuilder(2);
        API = new ApiDefinition("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public ClientTelemetryHost(Context context, Activity activity, ApiDefinition api, ApiOptions options, ApiSettings settings) {
        super(context, activity, api, options, settings);
    }
}
