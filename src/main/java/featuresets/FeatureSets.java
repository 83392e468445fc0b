package featuresets;

import com.google.android.gms.common.Feature;

/**
 * The features that a client asks of the service that serves it.
 */
public final class FeatureSets {
    public static final Feature[] TELEMETRY = {new Feature("CLIENT_TELEMETRY", 1L)};
}
