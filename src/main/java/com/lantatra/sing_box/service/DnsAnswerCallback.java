/*
 * Receives asynchronous DnsResolver results, passes them to a libbox ExchangeContext, then
 * releases the ErrorLatch that a caller waits on. Kind 0 expects raw answer bytes and reports them
 * unchanged, while any other kind expects resolved addresses and reports them as text. Every
 * answer and error path counts the latch down once, either directly or through signalError, so the
 * waiter is released in all outcomes.
 */
package com.lantatra.sing_box.service;

import android.net.DnsResolver;
import android.system.ErrnoException;

import kotlin.jvm.internal.Intrinsics;

import io.nekohasekai.libbox.ExchangeContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class DnsAnswerCallback implements DnsResolver.Callback {

    public final int kind;
    public final ExchangeContext context;
    public final ErrorLatch latch;

    public DnsAnswerCallback(ExchangeContext context, ErrorLatch latch, int kind) {
        this.kind = kind;
        this.context = context;
        this.latch = latch;
    }

    /**
     * The answer object is cast by kind, so a callback built with kind 0 must only receive byte
     * arrays, and any other kind must only receive address lists.
     */
    public final void onAnswer(Object answer, int rcode) {
        switch (kind) {
            case 0:
                {
                    byte[] raw = (byte[]) answer;
                    Intrinsics.checkNotNullParameter(raw, "answer");
                    // An rcode of 0 is success; any other response code is reported through
                    // errorCode instead of the answer.
                    if (rcode == 0) {
                        context.rawSuccess(raw);
                    } else {
                        context.errorCode(rcode);
                    }
                    latch.latch.countDown();
                    return;
                }
            default:
                {
                    List<InetAddress> addresses = (List<InetAddress>) answer;
                    Intrinsics.checkNotNullParameter(addresses, "answer");
                    if (rcode == 0) {
                        ArrayList<String> list = new ArrayList<>();
                        for (InetAddress address : addresses) {
                            String hostAddress = address.getHostAddress();
                            // Addresses without a textual form are skipped rather than producing
                            // an empty line.
                            if (hostAddress != null) {
                                list.add(hostAddress);
                            }
                        }
                        context.success(String.join("\n", list));
                    } else {
                        context.errorCode(rcode);
                    }
                    latch.latch.countDown();
                    return;
                }
        }
    }

    public final void onError(DnsResolver.DnsException error) {
        switch (kind) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(error, "error");
                    Throwable cause = error.getCause();
                    // An errno cause is passed on as a numeric code and counts as a completed
                    // exchange; any other failure is stored as the exception for the waiter to
                    // see.
                    if (cause instanceof ErrnoException) {
                        int errno = ((ErrnoException) cause).errno;
                        context.errnoCode(errno);
                        latch.latch.countDown();
                    } else {
                        latch.signalError(error);
                    }
                    return;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(error, "error");
                    Throwable cause = error.getCause();
                    if (cause instanceof ErrnoException) {
                        int errno = ((ErrnoException) cause).errno;
                        context.errnoCode(errno);
                        latch.latch.countDown();
                    } else {
                        latch.signalError(error);
                    }
                    return;
                }
        }
    }

}
