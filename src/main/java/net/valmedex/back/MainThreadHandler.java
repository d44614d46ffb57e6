/*
 * Hands out one lazily created main-looper Handler. getHandler is synchronized so that concurrent
 * first calls from different threads still end up sharing a single instance.
 */
package net.valmedex.back;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by the ad retries and the billing flow, so that a
 * runnable posted through it can later be removed through it.
 */
public final class MainThreadHandler {

    private static Handler handler;

    private MainThreadHandler() {
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
