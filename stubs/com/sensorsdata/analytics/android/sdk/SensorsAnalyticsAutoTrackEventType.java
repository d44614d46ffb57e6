package com.sensorsdata.analytics.android.sdk;

/**
 * Replacement for SensorsData's auto-track flags (the code calls an API no served version has).
 */
public final class SensorsAnalyticsAutoTrackEventType {
    public static final int APP_START = 1;
    public static final int APP_END = 1 << 1;

    private SensorsAnalyticsAutoTrackEventType() {
    }
}
