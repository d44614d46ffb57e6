package com.gameanalytics.sdk;

/**
 * Replacement for GameAnalytics (not served): a progression event's status.
 */
public enum GAProgressionStatus {
    Undefined, Start, Complete, Fail
}
