/*
 * Holds the app's single MAX interstitial ad, its unit id, the current placement and the last
 * display time, which the listeners read and write. createAndLoad builds the ad, attaches the
 * listeners and starts loading. checkReady reports readiness and starts a load when the ad is not
 * ready. A handler-posted runnable repeats checkReady every 30 seconds until the ad is ready.
 */
package net.dorvomex.back.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Date;

import net.valmedex.back.MainThreadHandler;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class InterstitialAdManager {

    private static final String TAG = "NetBackInterAd";

    private static InterstitialAdManager INSTANCE = new InterstitialAdManager();

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public MaxInterstitialAd interstitialAd;

    /**
     * A null or empty adUnitId only logs and leaves interstitialAd unchanged. Otherwise each call
     * replaces interstitialAd with a new instance.
     */
    private void createAndLoad(final Activity context) {
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.getInstance().logError(TAG, "unit is is empty");
        } else {
            interstitialAd = new MaxInterstitialAd(adUnitId, context);
            interstitialAd.setListener(new InterstitialAdListener(this));
            interstitialAd.loadAd();
            RewardAnalytics.getInstance().logMaxAdEvent("request", "inter",adUnitId,null);
            interstitialAd.setRevenueListener(new InterstitialRevenueListener(this));
        }
    }

    private boolean requestInterstitial(String key) {
        RewardAnalytics.getInstance().logMaxAdEvent("request", "inter",adUnitId,null);
        EventTracker.getInstance().logEvent("inter_request", key, "max");
        return checkReady(key);
    }

    /**
     * The placement is recorded even when no ad exists, so later callbacks report it. When an ad
     * exists but is not ready, a false result also means a new load has just been requested.
     */
    public final boolean checkReady(String key) {
        this.placement = key;
        if (interstitialAd == null) {
            return false;
        }
        if (interstitialAd.isReady()) {
            return true;
        }
        interstitialAd.loadAd();
        return false;
    }

    private void showAd(String key) {
        this.placement = key;
        if (checkReady(key)) {
            interstitialAd.showAd();
        }
    }

    /**
     * This defaults to an empty string rather than null, so TextUtils.isEmpty in createAndLoad
     * refuses to build an ad until setAdUnitId supplies a value.
     */
    public  String adUnitId = "";
    public String placement = "";

    private long getLastDisplayTime() {
        return lastDisplayTime;
    }

    private long lastDisplayTime = 0;

    public final void markDisplayed() {
        this.lastDisplayTime = new Date().getTime();
    }

    private InterstitialAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /**
     * The cycle ends when checkReady reports ready, and otherwise checkReady has already called
     * loadAd. For example, a failed load at 0 s is checked at 30 s, then at 60 s, and so on.
     */
    final Runnable reloadRunnable = new Runnable() {
        public final void run() {
            if (!checkReady(placement)) {
                scheduleReload();
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending reload, so each call from a load failure
     * or close restarts the 30000 ms delay instead of stacking another one.
     */
    void scheduleReload() {
        MainThreadHandler.getHandler().removeCallbacks(reloadRunnable);
        MainThreadHandler.getHandler().postDelayed(reloadRunnable, 30000);
    }

    private void cancelReload() {
        MainThreadHandler.getHandler().removeCallbacks(reloadRunnable);
    }
}
