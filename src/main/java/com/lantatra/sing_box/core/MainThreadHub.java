package com.lantatra.sing_box.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MainThreadHub {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be iterated while others are added or removed, without locking.
     */
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
