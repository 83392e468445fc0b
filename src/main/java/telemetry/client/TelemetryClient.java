/*
 * Connects to the Google Play services client-telemetry service over a binder. GmsClient drives
 * the connection with the start action, service descriptor and minimum APK version given here,
 * then hands the returned binder to createServiceInterface. The result is either a local
 * TelemetryServiceProxy found through queryLocalInterface or a new proxy around the remote binder,
 * both keyed by the same descriptor.
 */
package telemetry.client;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import featuresets.FeatureSets;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryClient extends GmsClient<IInterface> {

    public final TelemetryLoggingOptions telemetryOptions;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientConfig, TelemetryLoggingOptions loggingOptions, ConnectionCallbacks connectionListener, OnConnectionFailedListener failureListener) {
        super(context, looper, 270, clientConfig, connectionListener, failureListener);
        // The options are kept only so that getGetServiceRequestExtraArgs can check them.
        this.telemetryOptions = loggingOptions;
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields no interface, so no proxy is ever built around a missing
        // connection.
        if (binder == null) {
            return null;
        }
        // Prefer an in-process implementation, otherwise wrap the remote binder.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (local instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) local;
        }
        // The descriptor passed here must match the one used with queryLocalInterface above and
        // returned by getServiceDescriptor().
        return new TelemetryServiceProxy(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }

    @Override
    public final Feature[] getApiFeatures() {
        // The features the connection advertises come from the shared TELEMETRY set.
        return FeatureSets.TELEMETRY;
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        // getClass serves only as a null check, throwing if the options are null; they add nothing
        // to the empty Bundle.
        this.telemetryOptions.getClass();
        return new Bundle();
    }

    @Override
    public final String getServiceDescriptor() {
        // Must stay equal to the descriptor used in createServiceInterface() for the local lookup and the proxy.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }
}
