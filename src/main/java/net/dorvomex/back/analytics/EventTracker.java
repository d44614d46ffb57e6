/*
 * Sends the app's ad, gameplay and purchase events to Adjust (by event token) and Firebase
 * Analytics (by event name). logEvent is the entry point for ad events: each one goes to
 * GameAnalyticsTracker, and each known one is also sent to Adjust and Firebase every time it
 * occurs. Impressions, clicks and reward completions also advance per-install counters in
 * SharedPrefs during the first day after install, and fire a milestone event when a counter
 * reaches a listed value. logOnce keys a SharedPrefs boolean on the Adjust token so a milestone is
 * sent only while that flag is unset; logEvery has no guard. Combined ad counters read the reward
 * counters that the reward-only methods write, so the call order inside logEvent matters.
 * logPurchase turns a micros amount into revenue and reports it to Firebase only.
 */
package net.dorvomex.back.analytics;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import net.valmedex.back.NetBackSdk;
import net.valmedex.back.RewardedApp;
import net.dorvomex.back.storage.SharedPrefs;

/**
 * 把原本传递给Adjust的埋点也传递给GA
 */
public class EventTracker {
    /**
     * Log tag shared by logOnce and logEvery; logPurchase writes the same text as a literal.
     */
    private static final String TAG = "AdjustExtraEvent";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed tracker
     * to other threads.
     */
    private static volatile EventTracker instance;
    /**
     * Created once in the constructor and reused by every Firebase call in the class.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * RewardedApp.application must already be set before the first getInstance call, since the
     * Firebase instance is built from it here.
     */
    private EventTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(RewardedApp.application);
    }

    /**
     * Lazy singleton: the unsynchronized null check skips the lock once the instance exists, and
     * the check inside the lock stops two threads that both saw null from each building one.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * event must not be null, because a switch on a null String throws NullPointerException;
     * adPlaceType and adType are only passed on to GameAnalyticsTracker.trackAdEvent.
     */
    public final void logEvent(String event, String adPlaceType, String adType) {
        // Runs for every event, including names the switch below ignores.
        GameAnalyticsTracker.trackAdEvent(event, adPlaceType, adType);
        // Each known event is sent to Adjust and Firebase with its own token and its unchanged
        // name, then to GameAnalyticsTracker as a design event; unknown names fall through to
        // default and send nothing more.
        switch (event) {
            case "inter_show":
                logEvery("rdn9wq", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                // Type 2 marks an interstitial; logAdImpression stores the incremented
                // interstitial count itself.
                logAdImpression(2);
                break;
            case "inter_complete":
                logEvery("3jxeeo", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                break;
            case "inter_click":
                logEvery("gp2ijb", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                logAdClick(2);
                break;
            case "reward_request":
                logEvery("gizddf", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                break;
            case "reward_imp":
                logEvery("o86x93", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                // logAdImpression(1) must run before logRewardImpression: it adds one to the
                // stored reward count without saving it, expecting logRewardImpression to save
                // that increment. Reversing the order would count this impression twice in the
                // combined total.
                logAdImpression(1);
                // Saves the incremented reward_imp_count that logAdImpression has already counted.
                logRewardImpression();
                break;
            case "reward_click":
                logEvery("mjlde9", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                // As with impressions, logAdClick(1) reads reward_click_count plus one and
                // logRewardClick then stores it, so these two calls must stay in this order.
                logAdClick(1);
                logRewardClick();
                break;
            case "reward_complete":
                logEvery("mzmss7", event);
                GameAnalyticsTracker.getInstance().trackDesignEvent(event);
                logRewardComplete();
                break;
            default:
                break;
        }
    }

    /**
     * Counts rewarded impressions during the first day after install and fires a once-only
     * milestone at counts 1, 5, 10, 15, 20, 30 and 40; other counts only advance the counter.
     */
    @SuppressWarnings("ConstantConditions")
    private void logRewardImpression() {
        // After the first day the counter is neither read nor written, so it stays at whatever
        // value it had when the day ended.
        if (!NetBackSdk.getInstance().isWithinDayOfInstall()) {
            return;
        }
        Application context = RewardedApp.application;
        // A missing key is treated as 0 here; the 0 + 1 = 1 result on the first impression is what
        // fires the count-1 milestone.
        int count = SharedPrefs.getInt(context, "reward_imp_count") + 1;
        String eventName = "nuser_in24h_reward_imp" + count;
        // Example: stored value 4 gives count 5 and the name "nuser_in24h_reward_imp5", sent to
        // Adjust and Firebase only if its token flag is unset, and also sent to
        // GameAnalyticsTracker.
        switch (count) {
            case 1:
                logOnce("d300xn", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 5:
                logOnce("z1jz6n", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 10:
                logOnce("cueaq4", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 15:
                logOnce("fjdjsb", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 20:
                logOnce("avqcwt", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 30:
                logOnce("75o294", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 40:
                logOnce("541vrl", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
        }
        // Saved even when no milestone matched, so the count keeps rising past 40 without firing
        // any more events.
        SharedPrefs.putInt(context, "reward_imp_count", count);
    }

    /**
     * Fires milestones on the combined rewarded and interstitial impression total in the first
     * day; type 1 means rewarded and any other value means interstitial.
     */
    @SuppressWarnings("ConstantConditions")
    private void logAdImpression(int type) {
        if (!NetBackSdk.getInstance().isWithinDayOfInstall()) {
            return;
        }
        Application context = RewardedApp.application;
        int count;
        int rewardCount;
        int interCount;
        // For rewarded ads the reward count is read one ahead and not saved here, because
        // logRewardImpression saves it right after. Interstitial counts have no other writer, so
        // they are saved in this method.
        if (type == 1) {
            rewardCount = SharedPrefs.getInt(context, "reward_imp_count") + 1;
            interCount = SharedPrefs.getInt(context, "inter_imp_count");
        } else {
            rewardCount = SharedPrefs.getInt(context, "reward_imp_count");
            interCount = SharedPrefs.getInt(context, "inter_imp_count") + 1;
            SharedPrefs.putInt(context, "inter_imp_count", interCount);
        }
        // Example: stored reward 2 and interstitial 2, then an inter_show: interstitial becomes 3
        // and is saved, so count = 5 and "nuser_in24h_ad_imp5" fires.
        count = rewardCount + interCount;
        String eventName = "nuser_in24h_ad_imp" + count;
        // Milestones are 1, 5 and every 5 up to 30, then 40; a total that skips past one of these
        // never fires it.
        switch (count) {
            case 1:
                logOnce("w0ev0c", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 5:
                logOnce("4zd79g", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 10:
                logOnce("ja9dh3", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 15:
                logOnce("g8vt4p", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 20:
                logOnce("sqfsh9", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 25:
                logOnce("70dkyr", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 30:
                logOnce("drbupx", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 40:
                logOnce("r2lulc", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
        }
    }

    /**
     * Counts rewarded clicks in the first day after install and stores the new count whether or
     * not a milestone matched.
     */
    @SuppressWarnings("ConstantConditions")
    private void logRewardClick() {
        if (!NetBackSdk.getInstance().isWithinDayOfInstall()) {
            return;
        }
        Application context = RewardedApp.application;
        // The first reward click gives count 1 and the event "nuser_in24h_reward_click1".
        // Milestones are spaced more closely here (1, 2, 3, 5, 8…) than for impressions.
        int count = SharedPrefs.getInt(context, "reward_click_count") + 1;
        String eventName = "nuser_in24h_reward_click" + count;
        switch (count) {
            case 1:
                logOnce("nl1a4m", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 2:
                logOnce("wdz1zv", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 3:
                logOnce("28i6ec", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 5:
                logOnce("veftpg", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 8:
                logOnce("hray0t", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 12:
                logOnce("8r0m3x", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 15:
                logOnce("dys34v", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 18:
                logOnce("qu0wvp", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
        }
        // Also the value logAdClick(1) expects to find increased by one, after it has read the
        // stored count plus one.
        SharedPrefs.putInt(context, "reward_click_count", count);
    }

    /**
     * Same scheme as logAdImpression, applied to clicks: the reward click count is read one ahead
     * for type 1, and the interstitial click count is incremented and saved for any other type.
     */
    @SuppressWarnings("ConstantConditions")
    private void logAdClick(int type) {
        if (!NetBackSdk.getInstance().isWithinDayOfInstall()) {
            return;
        }
        Application context = RewardedApp.application;
        int count;
        int rewardCount;
        int interCount;
        // Example: stored reward clicks 0 and interstitial clicks 0, then a reward_click gives
        // rewardCount = 1 and count = 1, which fires "nuser_in24h_ad_click1" once.
        if (type == 1) {
            rewardCount = SharedPrefs.getInt(context, "reward_click_count") + 1;
            interCount = SharedPrefs.getInt(context, "inter_click_count");
        } else {
            rewardCount = SharedPrefs.getInt(context, "reward_click_count");
            interCount = SharedPrefs.getInt(context, "inter_click_count") + 1;
            SharedPrefs.putInt(context, "inter_click_count", interCount);
        }
        // The sum, not either count alone, picks the milestone; 5 rewarded clicks plus 5
        // interstitial clicks reach case 10.
        count = rewardCount + interCount;
        String eventName = "nuser_in24h_ad_click" + count;
        switch (count) {
            case 1:
                logOnce("wsr7vo", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 5:
                logOnce("jzrfpb", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 10:
                logOnce("l2thfp", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 15:
                logOnce("ivmp41", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 20:
                logOnce("ck49uo", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 25:
                logOnce("5wci3n", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 30:
                logOnce("dey2tx", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 40:
                logOnce("lvthls", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
        }
    }

    /**
     * Counts completed rewarded views in the first day after install; it has no combined
     * counterpart, so only this method reads or writes reward_complete_count.
     */
    @SuppressWarnings("ConstantConditions")
    private void logRewardComplete() {
        if (!NetBackSdk.getInstance().isWithinDayOfInstall()) {
            return;
        }
        Application context = RewardedApp.application;
        // Example: stored 7 gives count 8 and fires "nuser_in24h_reward_complete8" once; stored 8
        // gives 9, which matches no case and is only saved.
        int count = SharedPrefs.getInt(context, "reward_complete_count") + 1;
        String eventName = "nuser_in24h_reward_complete" + count;
        // Ten milestones from 1 to 30; each one past 1 is sent only when the counter lands exactly
        // on it.
        switch (count) {
            case 1:
                logOnce("3t2d2c", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 3:
                logOnce("hhokcz", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 5:
                logOnce("sb2qye", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 8:
                logOnce("9kh4uw", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 10:
                logOnce("xs55qo", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 15:
                logOnce("9jrf5d", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 18:
                logOnce("g9z1z0", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 20:
                logOnce("i8sn22", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 25:
                logOnce("3g0zwm", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
            case 30:
                logOnce("ruvy0r", eventName);
                GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
                break;
        }
        SharedPrefs.putInt(context, "reward_complete_count", count);
    }

    /**
     * Maps app event names to Adjust tokens; progress and milestone names use logOnce, repeatable
     * actions use logEvery, and unknown names send nothing. Unlike logEvent, nothing here goes to
     * GameAnalyticsTracker.
     */
    private void logMappedEvent(String event) {
        // Returns early on null or empty input, which also keeps the String switch below from
        // throwing NullPointerException.
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // The name sent to Firebase is the same literal as the case label, so renaming an event
        // means changing both strings.
        switch (event) {
            case "pass_success":
                logEvery("85ndp5", "pass_success");
                break;
            case "exchange_adticket":
                logEvery("njxy6m", "exchange_adticket");
                break;
            case "nuser_signin1":
                logOnce("984hj9", "nuser_signin1");
                break;
            case "nuser_signin2":
                logOnce("a1g8fh", "nuser_signin2");
                break;
            case "nuser_signin3":
                logOnce("es8j47", "nuser_signin3");
                break;
            case "nuser_signin4":
                logOnce("v99ypf", "nuser_signin4");
                break;
            case "nuser_signin5":
                logOnce("ibedgl", "nuser_signin5");
                break;
            case "nuser_signin6":
                logOnce("q5y52x", "nuser_signin6");
                break;
            case "nuser_signin7":
                logOnce("8ya935", "nuser_signin7");
                break;
            case "nuser_play1":
                logOnce("kpzpd3", "nuser_play1");
                break;
            case "nuser_play2":
                logOnce("3o8zj8", "nuser_play2");
                break;
            case "nuser_play3":
                logOnce("yjhhlv", "nuser_play3");
                break;
            case "nuser_play4":
                logOnce("fldwt6", "nuser_play4");
                break;
            case "nuser_play5":
                logOnce("hs5oao", "nuser_play5");
                break;
            case "nuser_play10":
                logOnce("sncaa0", "nuser_play10");
                break;
            case "nuser_play15":
                logOnce("s1l0il", "nuser_play15");
                break;
            case "nuser_play30":
                logOnce("7m5lo2", "nuser_play30");
                break;
            case "nuser_play60":
                logOnce("uh82x9", "nuser_play60");
                break;
            case "nuser_play90":
                logOnce("tsueqf", "nuser_play90");
                break;
            case "normal_10min":
                logEvery("suj31k", "normal_10min");
                break;
            case "normal_20min":
                logEvery("kc1bxp", "normal_20min");
                break;
            case "normal_30min":
                logEvery("t0arfl", "normal_30min");
                break;
            case "access_abyss":
                logEvery("dfyxcn", "access_abyss");
                break;
            case "abyss_10min":
                logEvery("dhhw9d", "abyss_10min");
                break;
            case "abyss_20min":
                logEvery("wctf6d", "abyss_20min");
                break;
            case "abyss_30min":
                logEvery("x988fo", "abyss_30min");
                break;
            case "click_store":
                logEvery("ub3ytd", "click_store");
                break;
            case "click_signin":
                logEvery("69qnje", "click_signin");
                break;
            case "click_achievement":
                logEvery("acxve7", "click_achievement");
                break;
            case "click_precious":
                logEvery("lhhtqp", "click_precious");
                break;
            case "click_evolveweapon":
                logEvery("3oi3kb", "click_evolveweapon");
                break;
            case "click_adticket":
                logEvery("3pp4l1", "click_adticket");
                break;
            case "nuser_unlock_hero1":
                logOnce("os4ghd", "nuser_unlock_hero1");
                break;
            case "nuser_unlock_hero2":
                logOnce("4lc5s6", "nuser_unlock_hero2");
                break;
            case "nuser_unlock_hero3":
                logOnce("wb0ay4", "nuser_unlock_hero3");
                break;
            case "nuser_unlock_hero4":
                logOnce("bo8x1s", "nuser_unlock_hero4");
                break;
            case "nuser_unlock_hero5":
                logOnce("gm8z1e", "nuser_unlock_hero5");
                break;
            case "nuser_unlock_hero6":
                logOnce("z57fv0", "nuser_unlock_hero6");
                break;
            case "nuser_unlock_hero8":
                logOnce("nx9rkw", "nuser_unlock_hero8");
                break;
            case "nuser_unlock_hero12":
                logOnce("k7xqxw", "nuser_unlock_hero12");
                break;
            case "nuser_unlock_hero16":
                logOnce("263x7z", "nuser_unlock_hero16");
                break;
            case "nuser_unlock_hero18":
                logOnce("p3ghgq", "nuser_unlock_hero18");
                break;
            case "nuser_unlock_precious1":
                logOnce("e7uf8v", "nuser_unlock_precious1");
                break;
            case "nuser_unlock_precious2":
                logOnce("g9hlgq", "nuser_unlock_precious2");
                break;
            case "nuser_unlock_precious3":
                logOnce("5dog8h", "nuser_unlock_precious3");
                break;
            case "nuser_unlock_precious5":
                logOnce("8cgl0s", "nuser_unlock_precious5");
                break;
            case "nuser_unlock_precious10":
                logOnce("e2r282", "nuser_unlock_precious10");
                break;
            case "nuser_unlock_precious15":
                logOnce("k48e2i", "nuser_unlock_precious15");
                break;
            case "nuser_unlock_precious20":
                logOnce("x8qxhh", "nuser_unlock_precious20");
                break;
            case "nuser_unlock_precious25":
                logOnce("5cd5yb", "nuser_unlock_precious25");
                break;
            case "nuser_unlock_precious30":
                logOnce("d0uxxp", "nuser_unlock_precious30");
                break;
            case "nuser_unlock_precious35":
                logOnce("x34wnq", "nuser_unlock_precious35");
                break;
            case "nuser_in24h_10min":
                logOnce("52l6f2", "nuser_in24h_10min");
                break;
            case "nuser_in24h_20min":
                logOnce("tf7lua", "nuser_in24h_20min");
                break;
            case "nuser_in24h_30min":
                logOnce("t864xm", "nuser_in24h_30min");
                break;
            case "nuser_in24h_40min":
                logOnce("kci37w", "nuser_in24h_40min");
                break;
            case "nuser_in24h_50min":
                logOnce("6o1s3k", "nuser_in24h_50min");
                break;
            case "nuser_in24h_60min":
                logOnce("892glo", "nuser_in24h_60min");
                break;
            case "nuser_in24h_90min":
                logOnce("e2bmqv", "nuser_in24h_90min");
                break;
            case "nuser_in24h_120min":
                logOnce("jpuem6", "nuser_in24h_120min");
                break;
            case "nuser_in24h_150min":
                logOnce("9sjv0x", "nuser_in24h_150min");
                break;
            case "nuser_in24h_180min":
                logOnce("8jvipj", "nuser_in24h_180min");
                break;
            case "nuser_10min":
                logOnce("itc0gf", "nuser_10min");
                break;
            case "nuser_30min":
                logOnce("az9r9d", "nuser_30min");
                break;
            case "nuser_play_finish":
                logOnce("2xnhzz", "nuser_play_finish");
                break;
            case "nuser_play_quit":
                logOnce("sc83em", "nuser_play_quit");
                break;
            case "nuser_loading":
                logOnce("aus3xm", "nuser_loading");
                break;
            case "nuser_honepage":
                logOnce("qlnej9", "nuser_honepage");
                break;
            case "achievement1":
                logOnce("guylpt", "achievement1");
                break;
            case "achievement2":
                logOnce("qrqk9w", "achievement2");
                break;
            case "achievement3":
                logOnce("bflmxu", "achievement3");
                break;
            case "achievement4":
                logOnce("4awfc6", "achievement4");
                break;
            case "achievement5":
                logOnce("6gqojm", "achievement5");
                break;
            case "achievement10":
                logOnce("ifkesh", "achievement10");
                break;
            case "achievement15":
                logOnce("4ei424", "achievement15");
                break;
            case "achievement30":
                logOnce("37iaop", "achievement30");
                break;
            case "achievement45":
                logOnce("yxy2mv", "achievement45");
                break;
            case "achievement60":
                logOnce("85ziqk", "achievement60");
                break;
        }
    }

    /**
     * Reports a purchase to Firebase only, as "purchase_success" with revenue and currency; Adjust
     * is not called. A missing currency or amount drops the event without any error.
     */
    public final void logPurchase(Map<String, Object> args) {
        // The cast throws ClassCastException if the map holds a non-String value under this key.
        String currency = (String) args.get("purchase_currency_code");
        if (currency == null) {
            return;
        }
        // Only checked for null; the cast below needs a Long, so a boxed Integer or Double throws
        // ClassCastException.
        Object amount = args.get("purchase_amount_micros");
        if (amount == null) {
            return;
        }
        // Micros are millionths of the currency unit: 1_990_000 gives 1.99.
        double revenue = (long) amount / 1_000_000d;
        Log.e("AdjustExtraEvent", revenue + "::" + currency);
        Bundle b = new Bundle();
        b.putDouble("revenue", revenue);
        b.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // The revenue and currency keys are the only parameters; the raw micros amount is not
        // sent.
        firebaseAnalytics.logEvent("purchase_success", b);
    }

    /**
     * The Adjust token doubles as the SharedPrefs flag key, so two events that share a token also
     * share one once-only flag.
     */
    final void logOnce(String eventToken, String eventName) {
        // A missing key reads as false, so an event is sent the first time its token is seen.
        if (!SharedPrefs.getBoolean(RewardedApp.application, eventToken)) {
            Log.e(TAG, "logOnce eventToken::" + eventToken + ", eventName::" + eventName);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            firebaseAnalytics.logEvent(eventName, null);
            // The flag is set only after both sends return; if either call throws, the flag stays
            // unset and the event can be sent again later.
            SharedPrefs.putBoolean(RewardedApp.application, eventToken, true);
        }
    }

    /**
     * No flag is read or written, so every call sends the event to Adjust and Firebase again.
     */
    final void logEvery(String eventToken, String eventName) {
        Log.e(TAG, "logEvery eventToken::" + eventToken + ", eventName::" + eventName);
        Adjust.trackEvent(new AdjustEvent(eventToken));
        firebaseAnalytics.logEvent(eventName, null);
    }
}
