package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for GameAnalytics (not served). The configure calls take effect before initialize;
 * events before initialize are dropped with a warning. After it, each event is logged and kept in
 * {@link #events} as one line: its type, then its fields. A resource event whose currency or item
 * type was not configured is rejected with a warning.
 */
public class GameAnalytics {

    private static final String TAG = "GameAnalytics";

    public static final List<String> events = new CopyOnWriteArrayList<>();

    private static volatile boolean initialized;
    private static volatile boolean verboseLog;
    private static volatile boolean infoLog;
    private static volatile boolean autoDetectAppVersion;
    private static volatile List<String> currencies = Arrays.asList();
    private static volatile List<String> itemTypes = Arrays.asList();

    public static void setEnabledVerboseLog(boolean enabled) {
        verboseLog = enabled;
    }

    public static void setEnabledInfoLog(boolean enabled) {
        infoLog = enabled;
    }

    public static void configureAvailableResourceCurrencies(String... resourceCurrencies) {
        if (initialized) {
            Log.w(TAG, "configure before initialize: currencies ignored");
            return;
        }
        currencies = Arrays.asList(resourceCurrencies.clone());
    }

    public static void configureAvailableResourceItemTypes(String... resourceItemTypes) {
        if (initialized) {
            Log.w(TAG, "configure before initialize: item types ignored");
            return;
        }
        itemTypes = Arrays.asList(resourceItemTypes.clone());
    }

    /**
     * Here the flag only changes the log line written at initialise, while GameAnalytics uses the
     * app's own version as the build reported with events.
     */
    public static void configureAutoDetectAppVersion(boolean enabled) {
        autoDetectAppVersion = enabled;
    }

    /**
     * Any key and secret initialise here and are only logged, while GameAnalytics checks their
     * format and stays uninitialised when they are invalid.
     */
    public static synchronized void initialize(Activity activity, String key, String secret) {
        initialized = true;
        if (infoLog) {
            Log.i(TAG, "initialized for game key " + key + (autoDetectAppVersion ? " with the app's version" : ""));
        }
    }

    private static void add(String line) {
        if (!initialized) {
            Log.w(TAG, "not initialized, event dropped: " + line);
            return;
        }
        events.add(line);
        if (verboseLog || infoLog) Log.i(TAG, "event " + line);
    }

    public static void addDesignEvent(String eventId) {
        add("design " + eventId);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> customFields) {
        add("design " + eventId + " " + customFields);
    }

    public static void addResourceEvent(GAResourceFlowType flowType, String currency, float amount, String itemType, String itemId) {
        if (!currencies.contains(currency) || !itemTypes.contains(itemType)) {
            Log.w(TAG, "resource event rejected, currency or item type not configured: " + currency + " " + itemType);
            return;
        }
        add("resource " + flowType + " " + currency + " " + amount + " " + itemType + " " + itemId);
    }

    public static void addProgressionEvent(GAProgressionStatus status, String progression01, String progression02, String progression03) {
        add("progression " + status + " " + progression01 + " " + progression02 + " " + progression03);
    }

    public static void addAdEvent(GAAdAction action, GAAdType type, String sdkName, String placement) {
        add("ad " + action + " " + type + " " + sdkName + " " + placement);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        add("business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
    }
}
