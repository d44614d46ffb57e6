/*
 * Relays AppLovin MAX interstitial callbacks to the game through ScriptBridge, to analytics and to
 * the log, and drives the manager's reload timer. Each event is tagged with the manager's
 * placement, which checkReady last set. Load failures and closes schedule a reload 30 seconds out.
 * Display and close both stamp the manager's last display time. Revenue reporting to TaichiTool
 * happens when the ad is displayed.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import net.valmedex.back.ScriptBridge;
import net.valmedex.back.TaichiTool;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class InterstitialAdListener
        implements MaxAdListener {

    /**
     * This is the shared manager singleton, and its placement, adUnitId and interstitialAd fields
     * are read at each callback, so they reflect the latest checkReady call.
     */
    final InterstitialAdManager manager;

    public InterstitialAdListener(InterstitialAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        RewardAnalytics.getInstance().logMaxAdInfo("interstitial_onAdLoaded", ad);
        // Interstitial ad is ready to show. interstitialAd.isReady() will now return 'true'
        Logger.getInstance().logError("NetBackInterAd", "onAdLoaded--" + ad.getAdUnitId());
        // The fill event carries the manager's configured unit id, and the loaded ad is passed
        // along for its details.
        RewardAnalytics.getInstance().logMaxAdEvent("fill", "inter",manager.adUnitId,ad);
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // Interstitial ad failed to load
        if (error != null) {
            Logger.getInstance().logError("NetBackInterAd", "onAdLoadFailed--"+ adUnitId +"::"+ error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
        }
        // There is no immediate retry on failure. scheduleReload replaces any pending reload with
        // one 30 seconds out, so repeated failures keep a single timer.
        manager.scheduleReload();
    }


    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // The game gets the show callback first, before any analytics, with the placement from the
        // latest checkReady call.
        ScriptBridge.getInstance().sendCallback("onInterstitialAdShow", manager.placement);
        RewardAnalytics.getInstance().logMaxAdInfo("interstitial_onAdDisplayed", ad);
        Logger.getInstance().logError("NetBackInterAd", "onAdDisplayed--" + ad.getAdUnitId());
        // Stamps the display time in milliseconds since the epoch.
        manager.markDisplayed();
        SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
        RewardAnalytics.getInstance().logMaxAdEvent("impression", "inter",manager.adUnitId,ad);
        TaichiTool.getInstance().reportImpression(ad);
        // The same getRevenue value is read for each of the four TaichiTool reports.
        TaichiTool.getInstance().reportThreshold(ad.getRevenue());
        TaichiTool.getInstance().reportTotal(ad.getRevenue());
        TaichiTool.getInstance().addRevenueToTotal(ad.getRevenue());
        EventTracker.getInstance().logEvent("inter_show", manager.placement, ad.getNetworkName());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        ScriptBridge.getInstance().sendCallback("onInterstitialAdClose", manager.placement);
        RewardAnalytics.getInstance().logMaxAdInfo("interstitial_onAdHidden", ad);
        Logger.getInstance().logError("NetBackInterAd", "onAdHidden--" + ad.getAdUnitId());
        // interstitialAd is null only if createAndLoad never built an ad. The next ad is requested
        // at once, and the 30-second reload re-checks readiness and loads again if the ad is still
        // not ready.
        if (manager.interstitialAd != null) {
            manager.interstitialAd.loadAd();
            manager.scheduleReload();
        }
        // The time is stamped again on close, so the stored time ends up being when the ad was
        // dismissed rather than when it was shown.
        manager.markDisplayed();
        SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
        RewardAnalytics.getInstance().logMaxAdEvent("close", "inter",manager.adUnitId,ad);
        EventTracker.getInstance().logEvent("inter_complete", manager.placement, ad.getNetworkName());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        ScriptBridge.getInstance().sendCallback("onInterstitialAdClicked", manager.placement);
        RewardAnalytics.getInstance().logMaxAdInfo("interstitial_onAdClicked", ad);
        Logger.getInstance().logError("NetBackInterAd", "onAdClicked--" + ad.getAdUnitId());
        RewardAnalytics.getInstance().logMaxAdEvent("click", "inter",manager.adUnitId,ad);
        EventTracker.getInstance().logEvent("inter_click", manager.placement, ad.getNetworkName());
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure only logs. No game callback is sent and no reload is scheduled here.
        if(error != null){
            RewardAnalytics.getInstance().logMaxError("interstitial_onAdDisplayFailed",error);
            Logger.getInstance().logError("NetBackInterAd", "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
        }
    }
}
