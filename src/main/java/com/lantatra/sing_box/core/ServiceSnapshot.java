/*
 * Immutable record of the service state: its status, start time, error text and a generation
 * counter. copy builds a changed snapshot from an old one, and toMap reduces it to a map of status
 * label, startedAt and error. equals includes generation, so ServiceStateHolder.updateState treats
 * a snapshot that differs only in generation as a change.
 */
package com.lantatra.sing_box.core;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceSnapshot {
    public final ServiceState status;
    public final Long startedAt;
    public final String error;
    public final long generation;

    public ServiceSnapshot(ServiceState status, Long startedAt, String error, long generation) {
        this.status = status;
        this.startedAt = startedAt;
        this.error = error;
        this.generation = generation;
    }

    // Each set bit in mask keeps the corresponding field of the given snapshot.
    public static ServiceSnapshot copy(ServiceSnapshot serviceSnapshot, ServiceState serviceState, String error, long generation, int mask) {
        // For example, mask 11 (1 + 2 + 8) keeps status, startedAt and generation from the old
        // snapshot and takes error from the argument; mask 0 takes status, error and generation
        // from the arguments and clears startedAt.
        if ((mask & 1) != 0) {
            serviceState = serviceSnapshot.status;
        }
        // There is no startedAt argument, so without bit 2 the copy always has a null startedAt.
        Long startedAt = null;
        if ((mask & 2) != 0) {
            startedAt = serviceSnapshot.startedAt;
        }
        String newError = error;
        if ((mask & 4) != 0) {
            newError = serviceSnapshot.error;
        }
        long newGeneration = generation;
        if ((mask & 8) != 0) {
            newGeneration = serviceSnapshot.generation;
        }
        return new ServiceSnapshot(serviceState, startedAt, newError, newGeneration);
    }

    public final Map<String, Object> toMap() {
        // startedAt is reported only while status is Started; for any other status the map holds
        // null even if the field is set. generation is left out of the map.
        return MapsKt.mapOf(new Pair("status", this.status.label), new Pair("startedAt", this.status == ServiceState.Started ? this.startedAt : null), new Pair("error", this.error));
    }

    @Override
    public String toString() {
        return "ServiceSnapshot(status=" + this.status + ", startedAt=" + this.startedAt + ", error=" + this.error + ", generation=" + this.generation + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceSnapshot)) {
            return false;
        }
        ServiceSnapshot other = (ServiceSnapshot) obj;
        if (this.status != other.status) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startedAt, other.startedAt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, other.error)) {
            return false;
        }
        return this.generation == other.generation;
    }

    @Override
    public int hashCode() {
        int hashCode = this.status.hashCode() * 31;
        Long startedAt = this.startedAt;
        int i = 0;
        int hashCode2 = (hashCode + (startedAt == null ? 0 : startedAt.hashCode())) * 31;
        String error = this.error;
        if (error != null) {
            i = error.hashCode();
        }
        return Long.hashCode(this.generation) + ((hashCode2 + i) * 31);
    }
}
