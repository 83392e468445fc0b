package telemetry.client;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The client-telemetry service behind a binder: the remote object and the interface descriptor
 * that calls to it carry.
 */
public final class TelemetryServiceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int version;

    public TelemetryServiceProxy(IBinder remote, String descriptor, int version) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.version = version;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
