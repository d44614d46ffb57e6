/*
 * Sits in front of android.util.Log as a singleton: each method forwards the tag and message to
 * the matching Log level, and only while enabled is true. enabled starts false and is a public
 * field, so every logError call in the banner code stays silent until a caller switches it on.
 */
package net.dorvomex.back.storage;

import android.util.Log;

public final class Logger {

    private static Logger INSTANCE = new Logger();

    public static Logger getInstance(){
        return INSTANCE;
    }
    private Logger() {
    }
    /**
     * Public, so callers can switch logging on directly instead of going through the private
     * setter.
     */
    public boolean enabled = false;

    private boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public final void logDebug(String tag, String str) {
        if (!isEnabled()) {
            return;
        }
        Log.d(tag, str);
    }
    public final void logError(String tag, String str) {
        if (!isEnabled()) {
            return;
        }
        Log.e(tag, str);
    }

    /**
     * Passing the throwable makes Log include its stack trace after the message.
     */
    private void logDebugWithThrowable(String tag, String str, Throwable th) {
        if (!isEnabled()) {
            return;
        }
        Log.d(tag, str, th);
    }

    public final void logVerbose(String tag, String str) {
        if (!isEnabled()) {
            return;
        }
        Log.v(tag, str);
    }

    private void logInfo(String tag, String str) {
        if (!isEnabled()) {
            return;
        }
        Log.i(tag, str);
    }
}
