package telemetry.client;

import clientsettings.ClientConfig;

import features.ApiFeature;

import featuresets.FeatureSets;

import connection.ConnectionListener;

import logging.LoggingOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryClient extends com.google.android.gms.common.internal.a_2 {

    public final LoggingOptions telemetryOptions;

    public TelemetryClient(Context context, Looper looper, ClientConfig clientConfig, LoggingOptions loggingOptions, ConnectionListener connectionListener, ConnectionListener failureListener) {
        super(context, looper, 270, clientConfig, connectionListener, failureListener, 0);
        this.telemetryOptions = loggingOptions;
    }

    @Override
    public final IInterface n(IBinder binder) {
        // A null binder yields null instead of a proxy.
        if (binder == null) {
            return null;
        }
        // Prefer an in-process implementation, otherwise wrap the remote binder.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (local instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) local;
        }
        // The descriptor passed here must match the one used with queryLocalInterface above and
        // returned by r().
        return new TelemetryServiceProxy(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }

    @Override
    public final ApiFeature[] o() {
        return FeatureSets.TELEMETRY;
    }

    @Override
    public final Bundle p() {
        // getClass() only makes a null telemetryOptions fail fast with a NullPointerException; the
        // options are not copied, so the returned bundle is always empty.
        this.telemetryOptions.getClass();
        return new Bundle();
    }

    @Override
    public final String r() {
        // Must stay equal to the descriptor used in n() for the local lookup and the proxy.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int e() {
        return 203400000;
    }

    @Override
    public final boolean t() {
        return true;
    }
}
