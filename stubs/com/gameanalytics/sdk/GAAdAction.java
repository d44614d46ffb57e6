package com.gameanalytics.sdk;

/**
 * Replacement for GameAnalytics (not served): an ad event's action.
 */
public enum GAAdAction {
    Undefined, Clicked, Show, RewardReceived, Request
}
