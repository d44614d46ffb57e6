package com.gameanalytics.sdk;

/**
 * Replacement for GameAnalytics (not served): whether a resource event gains or spends.
 */
public enum GAResourceFlowType {
    Source, Sink
}
