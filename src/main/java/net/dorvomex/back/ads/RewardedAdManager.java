/*
 * Holds the app's single MAX rewarded ad, its unit id and the current placement, which
 * RewardedAdListener reads. createAndLoad obtains the ad, attaches the listeners, and starts a
 * load along with a five-second retry loop. checkReady reports readiness and starts a load when
 * the ad is not ready. The loop repeats it until the ad is ready or onAdLoaded cancels it.
 */
package net.dorvomex.back.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.ads.MaxRewardedAd;

import net.valmedex.back.MainThreadHandler;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class RewardedAdManager {

    private static final String TAG = "NetBackRewardedAd";

    private static RewardedAdManager INSTANCE = new RewardedAdManager();

    private RewardedAdManager() {
    }

    public static RewardedAdManager getInstance() {
        return INSTANCE;
    }

    public MaxRewardedAd rewardedAd;

    private void createAndLoad(final Activity context) {
        // A null or empty adUnitId only logs and leaves rewardedAd unchanged.
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.getInstance().logError(TAG, "unit is is empty");
        } else {
            // The ad is obtained through the SDK's getInstance factory and is then given this
            // manager's listener.
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, context);
            rewardedAd.setListener(new RewardedAdListener(this));
            rewardedAd.loadAd();
            // The retry starts right after the first load, so readiness is rechecked after five
            // seconds even before any load callback arrives.
            scheduleRetry();
            RewardAnalytics.getInstance().logMaxAdEvent("request", "video",adUnitId,null);
            rewardedAd.setRevenueListener(new RewardedRevenueListener(this));
        }
    }

    private boolean requestReward(String key) {
        RewardAnalytics.getInstance().logMaxAdEvent("request", "video",adUnitId,null);
        EventTracker.getInstance().logEvent("reward_request", key, "max");
        return checkReady(key);
    }

    /**
     * The placement is stored even when rewardedAd is null. The method returns true only for a
     * ready ad, and otherwise it requests another load and returns false.
     */
    public final boolean checkReady(String key) {
        this.placement = key;
        if (rewardedAd == null) {
            return false;
        }
        if (rewardedAd.isReady()) {
            return true;
        }
        rewardedAd.loadAd();
        return false;
    }

    private void showAd(String key) {
        this.placement = key;
        if (checkReady(key)) {
            rewardedAd.showAd();
        }
    }

    public  String adUnitId = "";
    public String placement = "";

    private RewardedAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /**
     * For example, if the ad is not ready at 0 s, a load starts and a check follows at 5 s. If it
     * is still not ready, it loads again and checks at 10 s. The loop stops once checkReady
     * returns true.
     */
    private final Runnable reloadRunnable = new Runnable() {
        public final void run() {
            if (!checkReady(placement)) {
                scheduleRetry();
            }
        }
    };

    /**
     * Calling cancelRetry first keeps at most one pending check.
     */
    public final void scheduleRetry() {
        cancelRetry();
        MainThreadHandler.getHandler().postDelayed(reloadRunnable, 5000);
    }

    final void cancelRetry() {
        MainThreadHandler.getHandler().removeCallbacks(reloadRunnable);
    }
}
