package com.sensorsdata.analytics.android.sdk;

/**
 * Replacement for SensorsData's start options (the code calls enableGzip, which no served version
 * has). The auto-track flags and the crash switch are accepted and ignored: nothing here tracks
 * app start, end or crashes.
 */
public class SAConfigOptions {

    final String serverUrl;
    boolean log;
    int flushBulkSize = 100;
    int flushInterval = 15000;
    boolean gzip;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions setAutoTrackEventType(int autoTrackEventType) {
        return this;
    }

    public SAConfigOptions enableTrackAppCrash() {
        return this;
    }

    public SAConfigOptions enableLog(boolean log) {
        this.log = log;
        return this;
    }

    /** How many records wait before they are sent together. */
    public SAConfigOptions setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = Math.max(1, flushBulkSize);
        return this;
    }

    /** How many milliseconds records wait at most before they are sent. */
    public SAConfigOptions setFlushInterval(int flushInterval) {
        this.flushInterval = Math.max(1000, flushInterval);
        return this;
    }

    public SAConfigOptions enableGzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }
}
