/*
 * Forwards game telemetry to the GameAnalytics SDK through one lazily created shared instance.
 * initialize reads the key and secret from the project configuration, registers resource
 * currencies and item types, starts the SDK and sets the initialized flag. The instance tracking
 * methods return early until that flag is true. trackEvent routes by event name: "Resource" and
 * "Progression" property maps become typed SDK events, and any other name with properties becomes
 * a design event whose id joins the name with each key_value pair. trackAdEvent maps short event
 * codes to ad action and ad type values and does not consult the flag.
 */
package net.dorvomex.back.analytics;

import android.app.Activity;
import android.text.TextUtils;

import com.gameanalytics.sdk.GAAdAction;
import com.gameanalytics.sdk.GAAdType;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GAResourceFlowType;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.Map;

import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.Logger;

public class GameAnalyticsTracker {

    private static final String EVENT_TAG = "NetBackGAEvent";
    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully constructed
     * object published by another thread.
     */
    private static volatile GameAnalyticsTracker instance;

    private GameAnalyticsTracker() {
    }

    public static GameAnalyticsTracker getInstance() {

        //双重验证单例
        if (instance == null) {
            synchronized (GameAnalyticsTracker.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited for it.
                if (instance == null) {
                    instance = new GameAnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Set only at the end of a successful initialize. trackDesignEvent, trackDesignEventPair and
     * trackEvent drop every call while it is false.
     */
    public boolean initialized = false;

    private void initialize(ConfigurationModel.ProjectModel configModel, Activity activity) {
        String key = configModel.getGaKey();
        String secret = configModel.getGaSecret();
        // A null or empty key or secret leaves the SDK unstarted and initialized false, so later
        // tracking calls become no-ops.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            return;
        }
        GameAnalytics.setEnabledVerboseLog(true);
        GameAnalytics.setEnabledInfoLog(true);

        // configure available resource currencies
        String[] resourceCurrencies = {"coin", "adTicket", "hero"};
        // These lists are registered before GameAnalytics.initialize, which reads its
        // configuration at startup. The currency and itemType values sent in Resource events are
        // expected to come from them.
        GameAnalytics.configureAvailableResourceCurrencies(resourceCurrencies);

        // configure available resource item types
        String[] itemTypes = {"IAP", "gameOutput", "adReward", "eventReward", "continuity"};
        GameAnalytics.configureAvailableResourceItemTypes(itemTypes);

        // enable automatic detection of app version
        GameAnalytics.configureAutoDetectAppVersion(true);

        GameAnalytics.initialize(activity, key, secret);
        initialized = true;
    }

    /**
     * Sends the name as given, and unlike trackDesignEventPair it does not reject an empty name.
     */
    public final void trackDesignEvent(String eventName) {
        if (!initialized) return;
        GameAnalytics.addDesignEvent(eventName);
        Logger.getInstance().logDebug(EVENT_TAG, eventName);
    }

    /**
     * Builds the id "type:name" for the SDK but logs "type::name". If either part is empty, the
     * event is dropped.
     */
    private void trackDesignEventPair(String type, String name) {
        if (!initialized) return;
        if (TextUtils.isEmpty(type)) return;
        if (TextUtils.isEmpty(name)) return;
        GameAnalytics.addDesignEvent(type + ":" + name);
        Logger.getInstance().logDebug(EVENT_TAG, type + "::" + name);
    }

    public final void trackEvent(String eventName, Map<String, Object> props) {
        if (!initialized) return;
        if (TextUtils.isEmpty(eventName)) return;

        // A null or empty map sends a plain design event and, unlike the concatenating path at the
        // end, writes no debug log.
        if (props == null || props.isEmpty()) {
            GameAnalytics.addDesignEvent(eventName);
            return;
        }

        //特殊处理
        if (eventName.startsWith("purchase")) {
            props.remove("purchase_type");
            if ("purchase_fail".equals(eventName)) {
                props.remove("purchase_scene");
            }
        }

        // If flowType, itemType, itemId or currency is missing or not a String, the event is
        // dropped silently. Every flowType other than "source", such as "sink", maps to Sink.
        if ("Resource".equals(eventName)) {
            Object flowType = props.get("flowType");
            if (!(flowType instanceof String)) return;
            Object itemType = props.get("itemType");
            if (!(itemType instanceof String)) return;
            Object itemId = props.get("itemId");
            if (!(itemId instanceof String)) return;
            Object currency = props.get("currency");
            if (!(currency instanceof String)) return;
            try {
                // String.valueOf turns a missing amount into "null", which Float.parseFloat
                // rejects with a NumberFormatException caught below. An Integer 25 becomes "25"
                // and then 25.0f.
                float amount = Float.parseFloat(String.valueOf(props.get("amount")));
                GameAnalytics.addResourceEvent("source".equals(flowType) ? GAResourceFlowType.Source : GAResourceFlowType.Sink,
                        (String) currency, amount, (String) itemType, (String) itemId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if ("Progression".equals(eventName)) {
            Object progressionStatus = props.get("progressionStatus");
            if (!(progressionStatus instanceof String)) return;
            // Maps "start" to Start and "fail" to Fail. Both "success" and "complete" map to
            // Complete, and any other string maps to Undefined.
            GAProgressionStatus status = "start".equals(progressionStatus) ? GAProgressionStatus.Start : ("fail".equals(progressionStatus) ? GAProgressionStatus.Fail : ("success".equals(progressionStatus) || "complete".equals(progressionStatus) ? GAProgressionStatus.Complete : GAProgressionStatus.Undefined));
            // String concatenation turns a missing level into the literal text "null", so an
            // absent progression02 is sent as "null" rather than left empty.
            String progression01 = "" + props.get("progression01");
            String progression02 = "" + props.get("progression02");
            String progression03 = "" + props.get("progression03");
            try {
                GameAnalytics.addProgressionEvent(status, progression01, progression02, progression03);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Appends each entry as ":key_value" in the map's iteration order. For example, "level_up"
        // with {stage=3} gives "level_up:stage_3", and a HashMap with several keys gives no fixed
        // order.
        StringBuilder builder = new StringBuilder(eventName);
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            builder.append(":");
            String key = entry.getKey();
            builder.append(key).append("_").append(entry.getValue());
        }
        String eventNameConcat = builder.toString();

        Logger.getInstance().logDebug(EVENT_TAG, eventNameConcat);
        // The full props map is passed to the SDK together with the concatenated id.
        GameAnalytics.addDesignEvent(eventNameConcat, props);
    }

    /**
     * Applies the same type checks, flow mapping and amount parsing as the Resource branch of
     * trackEvent, but is static and skips the initialized check.
     */
    private static void trackResourceEvent(Map<String, Object> props) {
        Object flowType = props.get("flowType");
        if (!(flowType instanceof String)) return;
        Object itemType = props.get("itemType");
        if (!(itemType instanceof String)) return;
        Object itemId = props.get("itemId");
        if (!(itemId instanceof String)) return;
        Object currency = props.get("currency");
        if (!(currency instanceof String)) return;
        try {
            float amount = Float.parseFloat(String.valueOf(props.get("amount")));

            GameAnalytics.addResourceEvent("source".equals(flowType) ? GAResourceFlowType.Source : GAResourceFlowType.Sink,
                    (String) currency, amount, (String) itemType, (String) itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same status mapping and "null" text for missing levels as the Progression branch of
     * trackEvent, without the initialized check.
     */
    private static void trackProgressionEvent(Map<String, Object> props) {
        Object progressionStatus = props.get("progressionStatus");
        if (!(progressionStatus instanceof String)) return;
        GAProgressionStatus status = "start".equals(progressionStatus) ? GAProgressionStatus.Start : ("fail".equals(progressionStatus) ? GAProgressionStatus.Fail : ("success".equals(progressionStatus) || "complete".equals(progressionStatus) ? GAProgressionStatus.Complete : GAProgressionStatus.Undefined));
        String progression01 = "" + props.get("progression01");
        String progression02 = "" + props.get("progression02");
        String progression03 = "" + props.get("progression03");
        try {
            GameAnalytics.addProgressionEvent(status, progression01, progression02, progression03);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null trackerEvent throws NullPointerException at the switch. Codes not listed, such as
     * "banner_show", leave action and type both Undefined, and the event is still sent.
     */
    public static void trackAdEvent(String trackerEvent, String adName, String sdkName) {
        GAAdAction action = GAAdAction.Undefined;
        GAAdType type = GAAdType.Undefined;

        switch (trackerEvent) {
            case "reward_request":
                action = GAAdAction.Request;
                type = GAAdType.RewardedVideo;
                break;
            case "reward_imp":
                action = GAAdAction.Show;
                type = GAAdType.RewardedVideo;
                break;
            case "reward_click":
                action = GAAdAction.Clicked;
                type = GAAdType.RewardedVideo;
                break;
            case "reward_complete":
                action = GAAdAction.RewardReceived;
                type = GAAdType.RewardedVideo;
                break;
            case "inter_request":
                action = GAAdAction.Request;
                type = GAAdType.Interstitial;
                break;
            case "inter_show":
                action = GAAdAction.Show;
                type = GAAdType.Interstitial;
                break;
            case "inter_click":
                action = GAAdAction.Clicked;
                type = GAAdType.Interstitial;
                break;
            default:
                break;
        }
        GameAnalytics.addAdEvent(action, type, sdkName, adName);
    }
}
