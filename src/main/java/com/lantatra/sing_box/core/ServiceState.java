package com.lantatra.sing_box.core;

/**
 * The service's lifecycle states; label is the name reported to the Dart side.
 */
public enum ServiceState {
    Stopped("stopped"),
    Starting("starting"),
    Started("started"),
    Stopping("stopping");

    public final String label;

    ServiceState(String label) {
        this.label = label;
    }

    public String getValue() {
        return label;
    }
}
