/*
 * Turns ad revenue into milestone events sent to Adjust and Firebase Analytics, keeping every
 * running total and sent marker in SharedPrefs so they survive restarts. addRevenueToTotal adds to
 * a lifetime total. Within 24 hours and within 7 days of the first launch time stored by
 * RewardedApp, it fires repeatable events for each multiple of a step and one-time events for each
 * threshold. reportTotal batches revenue until at least 0.01 has built up, reportImpression
 * forwards a single ad impression, and reportThreshold checks a per-calendar-day total against
 * percentile thresholds. The singleton reads RewardedApp.application when the class first loads,
 * so that field must already be set.
 */
package net.valmedex.back;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiTool {

    private static final String TAG = "NetBackTaichi";
    private static final TaichiTool INSTANCE = new TaichiTool();
    private final Application context;

    private TaichiTool() {
        // The context is captured once when INSTANCE is created; if RewardedApp.onCreate has not
        // yet assigned application, it stays null for the life of the process.
        context = RewardedApp.application;
    }

    public static TaichiTool getInstance() {
        return INSTANCE;
    }

    public void addRevenueToTotal(double revenue) {
        float storedTotal = SharedPrefs.getFloat(context, "TotalALLCache");
        // The lifetime total is stored as a float, so each double revenue loses precision once it
        // is added and saved.
        float currentTotal = (float) (storedTotal + revenue);
        Logger.getInstance().logError(TAG, "currentTotal::" + currentTotal);

        // 24hr逻辑
        long firstInstallTime = SharedPrefs.getLong(context, PrefKeys.timeMillisKey);
        long currentTimeMillis = System.currentTimeMillis();
        // INTERVAL_DAY is 86,400,000 ms. During the first day, this block and the 7-day block both
        // run.
        if (currentTimeMillis < firstInstallTime + AlarmManager.INTERVAL_DAY) {
            /*累计收益 上报*/
            logMultiCount(currentTotal, 0.05f, "0.05f", "nkhxvw", "fb_e_005_24h");
            logMultiCount(currentTotal, 0.10f, "0.10f", "y1nu47", "fb_e_010_24h");
            logMultiCount(currentTotal, 0.15f, "0.15f", "upe4kg", "fb_e_015_24h");
            logMultiCount(currentTotal, 0.20f, "0.20f", "wrxqvh", "fb_e_020_24h");
            logMultiCount(currentTotal, 0.25f, "0.25f", "s5j7rk", "fb_e_025_24h");
            logMultiCount(currentTotal, 0.30f, "0.30f", "y8yjeq", "fb_e_030_24h");
            logMultiCount(currentTotal, 0.50f, "0.50f", "1ro4uy", "fb_e_050_24h");
            logMultiCount(currentTotal, 0.75f, "0.75f", "ld3fvu", "fb_e_075_24h");
            logMultiCount(currentTotal, 1.00f, "1.00f", "wlkv3z", "fb_e_100_24h");
            logMultiCount(currentTotal, 2.00f, "2.00f", "y3vubw", "fb_e_200_24h");

            /*单次 上报*/
            if (currentTotal >= 0.03d) {
                logOnce("99rfiz", "fb_o_003_24h");
            }
            if (currentTotal >= 0.05d) {
                logOnce("jis2kg", "fb_o_005_24h");
            }
            if (currentTotal >= 0.10d) {
                logOnce("3sm30y", "fb_o_010_24h");
            }
            if (currentTotal >= 0.15d) {
                logOnce("ibcikp", "fb_o_015_24h");
            }
            if (currentTotal >= 0.20d) {
                logOnce("r32yvu", "fb_o_020_24h");
            }
            if (currentTotal >= 0.25d) {
                logOnce("488qy8", "fb_o_025_24h");
            }
            if (currentTotal >= 0.30d) {
                logOnce("6sapgo", "fb_o_030_24h");
            }
            if (currentTotal >= 0.50d) {
                logOnce("wr47mb", "fb_o_050_24h");
            }
            if (currentTotal >= 0.75d) {
                logOnce("in74h4", "fb_o_075_24h");
            }
            if (currentTotal >= 1.00d) {
                logOnce("1a1d4q", "fb_o_100_24h");
            }
        }

        // 七天逻辑
        if (currentTimeMillis < firstInstallTime + 7 * AlarmManager.INTERVAL_DAY) {
            logMultiCount(currentTotal, 1.00f, "1.000f", "ybabde", "fb_e_100_7d");
            logMultiCount(currentTotal, 2.00f, "2.000f", "8899mh", "fb_e_200_7d");
            logMultiCount(currentTotal, 3.00f, "3.000f", "ere3o5", "fb_e_300_7d");
            logMultiCount(currentTotal, 5.00f, "5.000f", "pktudd", "fb_e_500_7d");
        }

        // The new total is saved even outside both windows, so revenue keeps accumulating after
        // the milestones stop.
        SharedPrefs.putFloat(context, "TotalALLCache", currentTotal);
    }

    /**
     * Fires one event per whole multiple of step reached since the last call. Example: a total of
     * 0.32 with step 0.10 gives 3. If 1 is already stored, 2 events fire and 3 is stored.
     */
    private void logMultiCount(float currentTotal, float step, String countKey, String token, String eventName) {
        if (currentTotal >= step) {
            // The cast truncates; for example, 0.22f / 0.05f gives 4.4, which becomes 4.
            int reachedCount = (int) (currentTotal / step);
            // The stored count lives under countKey. "1.00f" and "1.000f" are separate
            // counters, so the 24-hour and 7-day series count independently.
            int unsentCount = reachedCount - SharedPrefs.getInt(context, countKey);
            for (int i = 0; i < unsentCount; i++) {
                logEvery(token, eventName);
                // Some series also send extra combined events, once per unsent multiple. The token
                // "klwxa9" appears under both "1.00f" and "2.000f", so it can fire from both
                // series in one call.
                switch (countKey) {
                    case "0.75f":
                        logEvery("5q3asd", "fb075e_fb200l_pur");
                        break;
                    case "1.00f":
                        logEvery("30rl3w", "fb100e_fb300l_pur");
                        logEvery("klwxa9", "fb100e_fb200l_pur");
                        break;
                    case "2.000f":
                        logEvery("klwxa9", "fb100e_fb200l_pur");
                        logEvery("5q3asd", "fb075e_fb200l_pur");
                        break;
                    case "3.000f":
                        logEvery("30rl3w", "fb100e_fb300l_pur");
                        break;
                }
            }
            // The count is stored only after the loop ends; if a send throws partway through, the
            // count is not updated and those events fire again on a later call.
            SharedPrefs.putInt(context, countKey, reachedCount);
        }
    }

    private void logOnce(String eventToken, String eventName) {
        // The marker, keyed by token, is written only after both sends succeed, so each token
        // fires at most once while the stored preferences last.
        if (!SharedPrefs.getBoolean(RewardedApp.application, eventToken)) {
            Logger.getInstance().logError(TAG, "eventToken::" + eventToken);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            Logger.getInstance().logError(TAG, "eventName::" + eventName);
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
            SharedPrefs.putBoolean(RewardedApp.application, eventToken, true);
        }
    }

    /**
     * Unlike logOnce, this keeps no record, so each call sends both events.
     */
    public void logEvery(String eventToken, String eventName) {
        Logger.getInstance().logError(TAG, "eventToken::" + eventToken);
        Adjust.trackEvent(new AdjustEvent(eventToken));
        Logger.getInstance().logError(TAG, "eventName::" + eventName);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }

    /*TroasRevenueWith001*/
    public void reportTotal(double price) {
        // Without Firebase Analytics packaged, nothing accumulates here at all.
        if (!hasFirebase()) return;
        float storedTotal = SharedPrefs.getFloat(context, "TaichiTroasCache");
        float currentTotal = (float) (storedTotal + price);
        // For example, a stored 0.004 plus 0.003 gives 0.007, which is saved. A further 0.004
        // makes 0.011, which is sent with value 0.011 and resets the store to 0.
        if (currentTotal >= 0.01) {
            logTaichiTroasFirebaseAdRevenueEvent(currentTotal);
            SharedPrefs.putFloat(context, "TaichiTroasCache", 0);
        } else {
            SharedPrefs.putFloat(context, "TaichiTroasCache", currentTotal);
        }
    }

    private void logTaichiTroasFirebaseAdRevenueEvent(float currentTotal) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, currentTotal);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
    }

    public void reportImpression(MaxAd impressionData) {
        if (!hasFirebase()) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle loggingBundle = new Bundle();
        // The event carries the revenue MAX reports for this impression, labeled USD, along with
        // the network name and the format's display name.
        loggingBundle.putDouble(FirebaseAnalytics.Param.VALUE, impressionData.getRevenue());
        loggingBundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        loggingBundle.putString("adNetwork", impressionData.getNetworkName());
        loggingBundle.putString("adFormat", impressionData.getFormat().getDisplayName());
        mFirebaseAnalytics.logEvent("Ad_Impression_Revenue", loggingBundle);
    }

    // AdLTV_OneDay
    public void reportThreshold(double revenue) {
        if (!hasFirebase()) return;
        String thresholds = RewardedApp.thresholds;
        if (TextUtils.isEmpty(thresholds)) return;
        float currentTotal;
        float adsLtv = SharedPrefs.getFloat(context, "TaichitCPAOnedayAdRevenueCache");
        long onedaystart = SharedPrefs.getLong(context, "onedaystart");
        long onedayend = SharedPrefs.getLong(context, "onedayend");
        // Stored bounds of 0 and 0 mean no day window has been set yet, so the code goes to the
        // reset path below.
        if (!(onedaystart == 0 && onedayend == 0)) {
            long timeMillis = System.currentTimeMillis();
            // Both bounds are inclusive, so a call at exactly the stored midnight end still counts
            // toward the old day.
            if (timeMillis >= onedaystart && timeMillis <= onedayend) {
                currentTotal = (float) (adsLtv + revenue);
                SharedPrefs.putFloat(context, "TaichitCPAOnedayAdRevenueCache", currentTotal);
                logTaichiTcpaFirebaseAdRevenueEvent(adsLtv, currentTotal, thresholds);
                return;
            }
        }

        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        SharedPrefs.putLong(context, "onedaystart", dayStart.getTimeInMillis());

        Calendar dayEnd = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to the next day's midnight.
        dayEnd.set(Calendar.HOUR_OF_DAY, 24);
        dayEnd.set(Calendar.SECOND, 0);
        dayEnd.set(Calendar.MINUTE, 0);
        dayEnd.set(Calendar.MILLISECOND, 0);
        SharedPrefs.putLong(context, "onedayend", dayEnd.getTimeInMillis());

        // With the previous value reset to 0, the first revenue of a new day fires every threshold
        // it reaches.
        adsLtv = 0;
        currentTotal = (float) (adsLtv + revenue);
        SharedPrefs.putFloat(context, "TaichitCPAOnedayAdRevenueCache", currentTotal);
        logTaichiTcpaFirebaseAdRevenueEvent(adsLtv, currentTotal, thresholds);
    }

    private void logTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, String thresholds) {
        Logger.getInstance().logError(TAG, "previousAdsLTV::" + previousAdsLTV + ", currentAdsLTV::" + currentAdsLTV);
        try {
            JSONObject jsonObject = new JSONObject(thresholds);
            // optDouble returns NaN for a missing or non-numeric key, and any comparison with NaN
            // is false, so that threshold never fires.
            double top50 = jsonObject.optDouble("top50");
            double top40 = jsonObject.optDouble("top40");
            double top30 = jsonObject.optDouble("top30");
            double top20 = jsonObject.optDouble("top20");
            double top10 = jsonObject.optDouble("top10");
            Logger.getInstance().logError(TAG, top10 + "::" + top20 + "::" + top30 + "::" + top40 + "::" + top50);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // An event fires only when this call crosses a threshold. For example, with top50=0.5,
            // top40=1.0 and top30=1.5, going from 0.8 to 1.2 fires only the Top40 event.
            double[] thresholdValues = new double[]{top50, top40, top30, top20, top10};
            for (int i = 0; i < 5; i++) {
                if (previousAdsLTV < thresholdValues[i] && currentAdsLTV >= thresholdValues[i]) {
                    //触发事件
                    Bundle loggingBundle = new Bundle();
                    loggingBundle.putDouble(FirebaseAnalytics.Param.VALUE, thresholdValues[i]);
                    loggingBundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                    String taichiEventName;
                    switch (i) {
                        // Pairing default with case 0 ensures taichiEventName is definitely
                        // assigned, although i stays within 0 to 4.
                        default:
                        case 0:
                            taichiEventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            taichiEventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            taichiEventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            taichiEventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        case 4:
                            taichiEventName = "AdLTV_OneDay_Top10Percent";
                            break;
                    }
                    Logger.getInstance().logError(TAG, "TaichiEventName::" + taichiEventName);
                    mFirebaseAnalytics.logEvent(taichiEventName, loggingBundle);
                }
            }
        } catch (JSONException e) {
            Logger.getInstance().logError(TAG, "error::" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The class probe runs again on every call, and each public report method returns early when
     * it fails.
     */
    private boolean hasFirebase() {
        // 判断 FirebaseAnalytics 有没有
        boolean containsFirebase;
        try {
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            containsFirebase = true;
        } catch (java.lang.ClassNotFoundException e) {
            containsFirebase = false;
        }
        return containsFirebase;
    }
}
