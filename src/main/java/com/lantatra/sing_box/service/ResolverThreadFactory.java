/*
 * Executor thread factory that hands every new thread to LocalResolver.createThread.
 */
package com.lantatra.sing_box.service;

import java.util.concurrent.ThreadFactory;

public final class ResolverThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        return LocalResolver.createThread(runnable);
    }

}
