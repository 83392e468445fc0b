/*
 * Cancellation callback handed to libbox: invoke passes the signal and the error latch to one of
 * two LocalResolver handlers, onExchangeCancel for kind 0 and onLookupCancel for every other kind.
 */
package com.lantatra.sing_box.service;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

public final class CancelHandler implements Func {

    public final int kind;
    public final CancellationSignal signal;
    public final ErrorLatch latch;

    public CancelHandler(CancellationSignal signal, ErrorLatch latch, int kind) {
        this.kind = kind;
        this.signal = signal;
        this.latch = latch;
    }

    @Override
    public final void invoke() {
        switch (kind) {
            case 0:
                LocalResolver.onExchangeCancel(signal, latch);
                return;
            default:
                LocalResolver.onLookupCancel(signal, latch);
                return;
        }
    }

}
