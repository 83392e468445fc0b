package com.lantatra.sing_box.service;

import com.lantatra.sing_box.core.ServiceSnapshot;
import com.lantatra.sing_box.core.ServiceState;

import kotlin.jvm.functions.Function1;

public final class StartedStateTransform implements Function1 {

    public final long startTime;

    public StartedStateTransform(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Always yields Started with the given time and the next generation, e.g. generation 4 becomes
     * 5. The error is reset to null.
     */
    @Override
    public final Object invoke(Object previous) {
        ServiceSnapshot snapshot = (ServiceSnapshot) previous;
        return new ServiceSnapshot(ServiceState.Started, startTime, null, snapshot.generation + 1L);
    }

}
