/*
 * Routes game and ad-mediation events to analytics services: SensorsData tracking for most events,
 * Facebook app events for ad clicks, impressions and checkout starts, and the script bridge's
 * "eventCallback" for MAX ad lifecycle events. A lazily created singleton owns the Facebook
 * logger, so the instance methods need RewardedApp.application set before the first getInstance
 * call, while the static methods need no instance. logMaxAdInfo and logMaxError flatten MAX
 * objects into property maps and pass them through trackEventWithParams, which also hands purchase
 * events to EventTracker. trackDesignEvent forwards matching "Design" parameters to EventTracker,
 * each with its own fixed token. The three reward events are sent once, gated by SharedPrefs flags
 * keyed by the event name.
 */
package net.dorvomex.back.analytics;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.facebook.appevents.AppEventsLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Map;

import net.valmedex.back.RewardedApp;
import net.valmedex.back.ScriptBridge;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONObject;

public class RewardAnalytics {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, not one whose fbLogger is still unset.
     */
    private static volatile RewardAnalytics instance;
    /**
     * Created once in the constructor and shared by logMaxAdEvent and trackEventWithParams; the
     * static methods never touch it.
     */
    private AppEventsLogger fbLogger;

    private RewardAnalytics() {
        // Runs on the first getInstance call, so RewardedApp.application must already hold the
        // application context by then.
        fbLogger = AppEventsLogger.newLogger(RewardedApp.application);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check under the lock stops two racing threads from each building a logger.
     */
    public static RewardAnalytics getInstance() {
        if (instance == null) {
            synchronized (RewardAnalytics.class) {
                if (instance == null) {
                    instance = new RewardAnalytics();
                }
            }
        }
        return instance;
    }

    /**
     * Compile-time constants, which lets reportRewardEvent use them as case labels; these three
     * names are the only ones given the send-once treatment.
     */
    private static final String adRewardRequest = "ad_reward_request";
    private static final String adRewardImp = "ad_reward_imp";
    private static final String adRewardComplete = "ad_reward_complete";

    /**
     * The event must be non-null, because a switch on a null String throws NullPointerException
     * before any case is tested.
     */
    public static void reportRewardEvent(String event) {
        switch (event) {
            case adRewardRequest:
            case adRewardImp:
            case adRewardComplete:
                // Reward events are only tracked the first time they occur
                if (!SharedPrefs.getBoolean(RewardedApp.application, event)) {
                    SensorsDataAPI.sharedInstance().track(event);
                    // The flag is written only after tracking and uses the event name itself as
                    // the key, so a second "ad_reward_imp" call finds true and sends nothing.
                    SharedPrefs.putBoolean(RewardedApp.application, event, true);
                }
                break;
            default:
                // Every other name, known or not, is tracked on every call with no flag read or
                // written.
                SensorsDataAPI.sharedInstance().track(event);
                break;
        }
    }

    /**
     * Sends nothing to SensorsData; the result goes to the script side as a JSON string through
     * the "eventCallback" channel.
     */
    public final void logMaxAdEvent(String event, String type, String placement, final MaxAd adInfo) {
        // A null or empty event stops everything, including the Facebook events below.
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Only "click" and "impression" reach Facebook; "request" and any other event skip
        // straight to the JSON report.
        if (fbLogger != null) {
            if ("click".equals(event)) {
                fbLogger.logEvent("AdClick");
            } else if ("impression".equals(event)) {
                fbLogger.logEvent("AdImpression");
            }
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ad_event", event);
            json.put("ad_type", type);
            json.put("media", "max");
            json.put("media_unit_id", placement);
            // Request events, and any event with a null adInfo, carry only the four keys above.
            // For example, "click" with type "rewarded", placement "unitA" and a loaded ad yields
            // seven keys, adding the network name, network placement and revenue.
            if (!"request".equals(event) && adInfo != null) {
                json.put("ad_platform", adInfo.getNetworkName());
                json.put("ad_unit_id", adInfo.getNetworkPlacement());
                json.put("ad_revenue", adInfo.getRevenue());
            }
            String report = json.toString();
            Logger.getInstance().logDebug("NetBackEventManager", "report::" + report);
            // Sent only after the whole object has been built, so a failure in any put means the
            // script side gets no callback for this event.
            ScriptBridge.getInstance().sendCallback("eventCallback", report);
        } catch (Exception e) {
            Logger.getInstance().logDebug("NetBackEventManager", e.getMessage());
        }
    }

    /**
     * A null adInfo drops the event without tracking anything, even under a non-empty event name.
     */
    public final void logMaxAdInfo(String event, MaxAd adInfo) {
        if (adInfo == null) {
            return;
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        // Format label and display name both come from the ad's format object, so that object has
        // to be present as well.
        hashMap.put("label", adInfo.getFormat().getLabel());
        hashMap.put("displayName", adInfo.getFormat().getDisplayName());
        hashMap.put("adUnitId", adInfo.getAdUnitId());
        hashMap.put("networkName", adInfo.getNetworkName());
        hashMap.put("networkPlacement", adInfo.getNetworkPlacement());
        hashMap.put("placement", adInfo.getPlacement());
        hashMap.put("creativeId", adInfo.getCreativeId());
        hashMap.put("revenue", adInfo.getRevenue());
        // Always passes an eight-entry map, so trackEventWithParams takes the with-properties
        // branch unless the event name is empty.
        trackEventWithParams(event, hashMap);
    }

    /**
     * Same shape as logMaxAdInfo: a null error means nothing is tracked, otherwise three fields go
     * through trackEventWithParams.
     */
    public final void logMaxError(String event, MaxError error) {
        if (error == null) {
            return;
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("errorCode", error.getCode());
        hashMap.put("message", error.getMessage());
        hashMap.put("failureInfo", error.getAdLoadFailureInfo());
        trackEventWithParams(event, hashMap);
    }

    /**
     * Static, so it works before any instance or Facebook logger exists; EventTracker is reached
     * through its own getInstance.
     */
    public static void trackDesignEvent(String event, String param) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Both strings must be non-empty; a missing param suppresses the SensorsData event too,
        // not just the EventTracker step.
        if (TextUtils.isEmpty(param)) {
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        // The event name becomes the only property key. For example, event "Design" with param
        // "achievement1" is tracked as "Design" with properties {"Design":"achievement1"}.
        hashMap.put(event, param);
        JSONObject properties = new JSONObject(hashMap);
        SensorsDataAPI.sharedInstance().track(event, properties);
        // Every event reaches SensorsData above, but only "Design" goes on to EventTracker.
        if ("Design".equals(event)) {
            EventTracker eventTracker = EventTracker.getInstance();
            // Matches param exactly and case-sensitively. Each case passes a fixed token plus the
            // param text, and there is no default branch, so unlisted values end after the
            // SensorsData call.
            switch (param) {
                case "achievement1":
                    // The achievement and "nuser_" milestone cases call logOnce.
                    eventTracker.logOnce("guylpt", "achievement1");
                    break;
                case "achievement2":
                    eventTracker.logOnce("qrqk9w", "achievement2");
                    break;
                case "achievement3":
                    eventTracker.logOnce("bflmxu", "achievement3");
                    break;
                case "achievement4":
                    eventTracker.logOnce("4awfc6", "achievement4");
                    break;
                case "achievement5":
                    eventTracker.logOnce("6gqojm", "achievement5");
                    break;
                case "achievement10":
                    eventTracker.logOnce("ifkesh", "achievement10");
                    break;
                case "achievement15":
                    eventTracker.logOnce("4ei424", "achievement15");
                    break;
                case "achievement30":
                    eventTracker.logOnce("37iaop", "achievement30");
                    break;
                case "achievement45":
                    eventTracker.logOnce("yxy2mv", "achievement45");
                    break;
                case "achievement60":
                    eventTracker.logOnce("85ziqk", "achievement60");
                    break;
                case "nuser_play1":
                    eventTracker.logOnce("kpzpd3", "nuser_play1");
                    break;
                case "nuser_play2":
                    eventTracker.logOnce("3o8zj8", "nuser_play2");
                    break;
                case "nuser_play3":
                    eventTracker.logOnce("yjhhlv", "nuser_play3");
                    break;
                case "nuser_play4":
                    eventTracker.logOnce("fldwt6", "nuser_play4");
                    break;
                case "nuser_play5":
                    eventTracker.logOnce("hs5oao", "nuser_play5");
                    break;
                case "nuser_play10":
                    eventTracker.logOnce("sncaa0", "nuser_play10");
                    break;
                case "nuser_play15":
                    eventTracker.logOnce("s1l0il", "nuser_play15");
                    break;
                case "nuser_play30":
                    eventTracker.logOnce("7m5lo2", "nuser_play30");
                    break;
                case "nuser_play60":
                    eventTracker.logOnce("uh82x9", "nuser_play60");
                    break;
                case "nuser_play90":
                    eventTracker.logOnce("tsueqf", "nuser_play90");
                    break;
                case "pass_success":
                    // pass_success and exchange_adticket call logEvery instead of logOnce.
                    eventTracker.logEvery("85ndp5", "pass_success");
                    break;
                case "exchange_adticket":
                    eventTracker.logEvery("njxy6m", "exchange_adticket");
                    break;
                case "nuser_signin1":
                    eventTracker.logOnce("984hj9", "nuser_signin1");
                    break;
                case "nuser_signin2":
                    eventTracker.logOnce("a1g8fh", "nuser_signin2");
                    break;
                case "nuser_signin3":
                    eventTracker.logOnce("es8j47", "nuser_signin3");
                    break;
                case "nuser_signin4":
                    eventTracker.logOnce("v99ypf", "nuser_signin4");
                    break;
                case "nuser_signin5":
                    eventTracker.logOnce("ibedgl", "nuser_signin5");
                    break;
                case "nuser_signin6":
                    eventTracker.logOnce("q5y52x", "nuser_signin6");
                    break;
                case "nuser_signin7":
                    eventTracker.logOnce("8ya935", "nuser_signin7");
                    break;
                case "normal_10min":
                    // The normal and abyss playtime entries, access_abyss and every "click_" entry
                    // below also call logEvery.
                    eventTracker.logEvery("suj31k", "normal_10min");
                    break;
                case "normal_20min":
                    eventTracker.logEvery("kc1bxp", "normal_20min");
                    break;
                case "normal_30min":
                    eventTracker.logEvery("t0arfl", "normal_30min");
                    break;
                case "access_abyss":
                    eventTracker.logEvery("dfyxcn", "access_abyss");
                    break;
                case "abyss_10min":
                    eventTracker.logEvery("dhhw9d", "abyss_10min");
                    break;
                case "abyss_20min":
                    eventTracker.logEvery("wctf6d", "abyss_20min");
                    break;
                case "abyss_30min":
                    eventTracker.logEvery("x988fo", "abyss_30min");
                    break;
                case "click_store":
                    eventTracker.logEvery("ub3ytd", "click_store");
                    break;
                case "click_signin":
                    eventTracker.logEvery("69qnje", "click_signin");
                    break;
                case "click_achievement":
                    eventTracker.logEvery("acxve7", "click_achievement");
                    break;
                case "click_precious":
                    eventTracker.logEvery("lhhtqp", "click_precious");
                    break;
                case "click_evolveweapon":
                    eventTracker.logEvery("3oi3kb", "click_evolveweapon");
                    break;
                case "click_adticket":
                    eventTracker.logEvery("3pp4l1", "click_adticket");
                    break;
                case "nuser_unlock_hero1":
                    // The hero and precious unlock cases that follow return to logOnce, and so do
                    // the in-24h playtime cases after them.
                    eventTracker.logOnce("os4ghd", "nuser_unlock_hero1");
                    break;
                case "nuser_unlock_hero2":
                    eventTracker.logOnce("4lc5s6", "nuser_unlock_hero2");
                    break;
                case "nuser_unlock_hero3":
                    eventTracker.logOnce("wb0ay4", "nuser_unlock_hero3");
                    break;
                case "nuser_unlock_hero4":
                    eventTracker.logOnce("bo8x1s", "nuser_unlock_hero4");
                    break;
                case "nuser_unlock_hero5":
                    eventTracker.logOnce("gm8z1e", "nuser_unlock_hero5");
                    break;
                case "nuser_unlock_hero6":
                    eventTracker.logOnce("z57fv0", "nuser_unlock_hero6");
                    break;
                case "nuser_unlock_hero8":
                    eventTracker.logOnce("nx9rkw", "nuser_unlock_hero8");
                    break;
                case "nuser_unlock_hero12":
                    eventTracker.logOnce("k7xqxw", "nuser_unlock_hero12");
                    break;
                case "nuser_unlock_hero16":
                    eventTracker.logOnce("263x7z", "nuser_unlock_hero16");
                    break;
                case "nuser_unlock_hero18":
                    eventTracker.logOnce("p3ghgq", "nuser_unlock_hero18");
                    break;
                case "nuser_unlock_precious1":
                    eventTracker.logOnce("e7uf8v", "nuser_unlock_precious1");
                    break;
                case "nuser_unlock_precious2":
                    eventTracker.logOnce("g9hlgq", "nuser_unlock_precious2");
                    break;
                case "nuser_unlock_precious3":
                    eventTracker.logOnce("5dog8h", "nuser_unlock_precious3");
                    break;
                case "nuser_unlock_precious5":
                    eventTracker.logOnce("8cgl0s", "nuser_unlock_precious5");
                    break;
                case "nuser_unlock_precious10":
                    eventTracker.logOnce("e2r282", "nuser_unlock_precious10");
                    break;
                case "nuser_unlock_precious15":
                    eventTracker.logOnce("k48e2i", "nuser_unlock_precious15");
                    break;
                case "nuser_unlock_precious20":
                    eventTracker.logOnce("x8qxhh", "nuser_unlock_precious20");
                    break;
                case "nuser_unlock_precious25":
                    eventTracker.logOnce("5cd5yb", "nuser_unlock_precious25");
                    break;
                case "nuser_unlock_precious30":
                    eventTracker.logOnce("d0uxxp", "nuser_unlock_precious30");
                    break;
                case "nuser_unlock_precious35":
                    eventTracker.logOnce("x34wnq", "nuser_unlock_precious35");
                    break;
                case "nuser_in24h_10min":
                    eventTracker.logOnce("52l6f2", "nuser_in24h_10min");
                    break;
                case "nuser_in24h_20min":
                    eventTracker.logOnce("tf7lua", "nuser_in24h_20min");
                    break;
                case "nuser_in24h_30min":
                    eventTracker.logOnce("t864xm", "nuser_in24h_30min");
                    break;
                case "nuser_in24h_40min":
                    eventTracker.logOnce("kci37w", "nuser_in24h_40min");
                    break;
                case "nuser_in24h_50min":
                    eventTracker.logOnce("6o1s3k", "nuser_in24h_50min");
                    break;
                case "nuser_in24h_60min":
                    eventTracker.logOnce("892glo", "nuser_in24h_60min");
                    break;
                case "nuser_in24h_90min":
                    eventTracker.logOnce("e2bmqv", "nuser_in24h_90min");
                    break;
                case "nuser_in24h_120min":
                    eventTracker.logOnce("jpuem6", "nuser_in24h_120min");
                    break;
                case "nuser_in24h_150min":
                    eventTracker.logOnce("9sjv0x", "nuser_in24h_150min");
                    break;
                case "nuser_in24h_180min":
                    eventTracker.logOnce("8jvipj", "nuser_in24h_180min");
                    break;
                case "nuser_10min":
                    eventTracker.logOnce("itc0gf", "nuser_10min");
                    break;
                case "nuser_30min":
                    eventTracker.logOnce("az9r9d", "nuser_30min");
                    break;
                case "nuser_play_finish":
                    eventTracker.logOnce("2xnhzz", "nuser_play_finish");
                    break;
                case "nuser_play_quit":
                    eventTracker.logOnce("sc83em", "nuser_play_quit");
                    break;
                case "nuser_loading":
                    // The last cases are single first-session steps, all sent through logOnce.
                    eventTracker.logOnce("aus3xm", "nuser_loading");
                    break;
                case "nuser_honepage":
                    eventTracker.logOnce("qlnej9", "nuser_honepage");
                    break;
            }
        }
    }

    /**
     * Shared sink for logMaxAdInfo, logMaxError and outside callers. Purchase names get extra
     * routing before the SensorsData track, which happens for every non-empty event.
     */
    public final void trackEventWithParams(String event, Map<String, Object> params) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // "purchase_success" hands the same map to EventTracker and is still tracked in
        // SensorsData below. "purchase_request" adds only a Facebook checkout event and passes
        // none of the params to it.
        if ("purchase_success".equals(event)) {
            EventTracker.getInstance().logPurchase(params);
        } else if ("purchase_request".equals(event)) {
            fbLogger.logEvent("fb_mobile_initiated_checkout");
        }
        // A null or empty map leads to a plain track with no properties. Otherwise the map is
        // converted with JSONObject(Map), keeping the keys as given, e.g. "errorCode" and
        // "message" from logMaxError.
        if (params != null && !params.isEmpty()) {
            JSONObject properties = new JSONObject(params);
            SensorsDataAPI.sharedInstance().track(event, properties);
        } else {
            SensorsDataAPI.sharedInstance().track(event);
        }
    }
}
