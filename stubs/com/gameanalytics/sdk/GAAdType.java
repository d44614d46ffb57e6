package com.gameanalytics.sdk;

/**
 * Replacement for GameAnalytics (not served): an ad event's ad type.
 */
public enum GAAdType {
    Undefined, RewardedVideo, Interstitial
}
