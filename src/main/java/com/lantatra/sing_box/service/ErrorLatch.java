/*
 * Single-use completion signal: callers wait on a one-count latch, and signalError records only
 * the first error in an atomic slot before releasing that latch.
 */
package com.lantatra.sing_box.service;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ErrorLatch {

    public final CountDownLatch latch = new CountDownLatch(1);
    public final AtomicReference<Exception> error = new AtomicReference<>(null);

    public final void signalError(Exception error) {
        Intrinsics.checkNotNullParameter(error, "error");
        while (!this.error.compareAndSet(null, error) && this.error.get() == null)  {
        }
        this.latch.countDown();
    }

}
