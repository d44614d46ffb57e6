/*
 * Receives AppLovin MAX banner callbacks for one BannerAdManager, logs each one through Logger and
 * RewardAnalytics, and feeds the load result back into the manager. A successful load clears the
 * manager's loadFailed flag and may call show(true). A failed load sets loadFailed, so the next
 * show() hides the view. A display reports impression and revenue to TaichiTool, a hide calls
 * manager.close(), and a click sends onBannerClicked through ScriptBridge.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import net.valmedex.back.ScriptBridge;
import net.valmedex.back.TaichiTool;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class BannerAdListener implements MaxAdViewAdListener {
    /**
     * Manager whose public loadFailed and visible fields these callbacks read and write directly.
     */
    final BannerAdManager manager;
    public BannerAdListener(BannerAdManager adManager) {
        manager = adManager;
    }
    @Override
    public final void onAdExpanded(MaxAd maxAd) {
        Logger.getInstance().logError("NetBackBannerAd", "onAdExpanded:" + maxAd.getAdUnitId());
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdExpanded",maxAd);
    }
    @Override
    public final void onAdCollapsed(MaxAd maxAd) {
        Logger.getInstance().logError("NetBackBannerAd", "onAdCollapsed:" + maxAd.getAdUnitId());
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdCollapsed",maxAd);
    }
    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        Logger.getInstance().logError("NetBackBannerAd", "onAdLoaded--" + maxAd.getAdUnitId());
        // Cleared before show so that show takes its branch that makes the view visible and
        // attaches it.
        manager.loadFailed = false;
        // Only when visible is false, which hide() sets; with visible still true (its initial
        // value, and again after close) the loaded banner is not shown from here.
        if(!manager.visible){
            manager.show(true);
        }
    }
    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        if(error != null){
            RewardAnalytics.getInstance().logMaxError("banner_onAdLoadFailed",error);
            Logger.getInstance().logError("NetBackBannerAd", "load_failed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
        }
        // Set even when error is null, so any later show() call only sets the view to GONE.
        manager.loadFailed = true;
    }
    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdDisplayed",maxAd);
        Logger.getInstance().logError("NetBackBannerAd", "onAdDisplayed:" + maxAd.getAdUnitId());
        TaichiTool.getInstance().reportImpression(maxAd);
        // The same revenue value goes to both the threshold and the total report.
        TaichiTool.getInstance().reportThreshold(maxAd.getRevenue());
        TaichiTool.getInstance().reportTotal(maxAd.getRevenue());

    }
    @Override
    public final void onAdHidden(MaxAd maxAd) {
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdHidden",maxAd);
        Logger.getInstance().logError("NetBackBannerAd", "onAdHidden:" + maxAd.getAdUnitId());
        // close() hides the view without detaching it and sends onBannerClose.
        manager.close();
    }

    @Override
    public final void onAdClicked(MaxAd maxAd) {
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdClicked",maxAd);
        Logger.getInstance().logError("NetBackBannerAd", "onAdClicked:" + maxAd.getAdUnitId());
        ScriptBridge.sendCallback("onBannerClicked", "");
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // A display failure is only logged; loadFailed and visibility are left as they were.
        if(error != null){
            RewardAnalytics.getInstance().logMaxError("banner_onAdDisplayFailed",error);
            Logger.getInstance().logError("NetBackBannerAd", "onAdDisplayFailed:" + maxAd.getAdUnitId() + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getWaterfall());
        }
    }

}
