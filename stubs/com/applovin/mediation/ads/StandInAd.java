package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for AppLovin MAX (an ad service that can't be had here): the ad a load fills with.
 * Loads fill unless a test switches {@link #fill} off, ready ads display unless a test switches
 * {@link #display} off, and shown ads are clicked only while a test or a run switches
 * {@link #click} on; main code never sets these switches.
 */
public final class StandInAd implements MaxAd {

    /** Whether loads fill; when off, each load fails with a no-fill error. */
    public static volatile boolean fill = true;
    /** Whether a ready rewarded ad or interstitial displays when shown; when off, showing it fails. */
    public static volatile boolean display = true;
    /** Whether the user clicks each shown rewarded ad or interstitial before closing it. */
    public static volatile boolean click;
    /** Revenue in USD of each ad that fills from now on. */
    public static volatile double revenue = 0.01;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double adRevenue;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.adRevenue = revenue;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static final MaxError NO_FILL = new Error(204, "No Fill", "stand-in: filling is switched off");
    static final MaxError NOT_READY = new Error(-24, "Ad is not ready", "");
    static final MaxError DISPLAY_FAILED = new Error(-23, "Ad failed to display", "stand-in: display is switched off");

    private static final class Error implements MaxError {
        private final int code;
        private final String message;
        private final String failureInfo;

        Error(int code, String message, String failureInfo) {
            this.code = code;
            this.message = message;
            this.failureInfo = failureInfo;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getAdLoadFailureInfo() {
            return failureInfo;
        }

        public String getWaterfall() {
            return "stand-in waterfall";
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        // Every ad gets this fixed network name, while MAX reports the network that actually
        // served the ad. The network placement and creative id below only echo the ad unit id.
        return "StandInNetwork";
    }

    public String getNetworkPlacement() {
        return "network-" + adUnitId;
    }

    public String getPlacement() {
        return "";
    }

    public String getCreativeId() {
        return "creative-" + adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return adRevenue;
    }
}
