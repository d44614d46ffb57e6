/*
 * Relays AppLovin MAX rewarded-video callbacks to the game through ScriptBridge, to analytics and
 * to the log, and drives the manager's five-second retry loop. A successful load cancels the
 * retry. Load failures, closes and display failures schedule it, and a close or display failure
 * also requests the next ad at once. A play timer runs from video start to ad close.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import net.valmedex.back.ScriptBridge;
import net.valmedex.back.TaichiTool;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class RewardedAdListener
		implements  MaxRewardedAdListener{

	/**
	 * This is the shared manager singleton, and its placement and adUnitId are read at each
	 * callback, so they reflect the latest checkReady call.
	 */
	final RewardedAdManager manager;

	public RewardedAdListener(RewardedAdManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onRewardedVideoStarted(MaxAd ad) {
		// The game's play-start signal comes from this video-start event, since onAdDisplayed
		// sends nothing to the game.
		ScriptBridge.getInstance().sendCallback("onRewardedVideoAdPlayStart",manager.placement);
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onRewardedVideoStarted", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onRewardedVideoStarted--" + ad.getAdUnitId());
		// This pairs with trackTimerEnd in onAdHidden, and the impression event for the video is
		// counted here rather than on display.
		SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
		RewardAnalytics.getInstance().logMaxAdEvent("impression", "video",manager.adUnitId,ad);
	}

	@Override
	public final void onRewardedVideoCompleted(MaxAd ad) {
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onRewardedVideoCompleted", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onRewardedVideoCompleted--" + ad.getAdUnitId());
	}

	@Override
	public final void onUserRewarded(MaxAd ad, MaxReward reward) {
		// The reward reaches the game only through this callback, because a close or display
		// failure sends onRewardedVideoAdClosed without it.
		ScriptBridge.getInstance().sendCallback("onReward",manager.placement);
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onUserRewarded", ad);
		RewardAnalytics.getInstance().reportRewardEvent("ad_reward_complete");
		Logger.getInstance().logError("NetBackRewardedAd", "onUserRewarded--" + ad.getAdUnitId());
		RewardAnalytics.getInstance().logMaxAdEvent("reward", "video",manager.adUnitId,ad);
		EventTracker.getInstance().logEvent("reward_complete", manager.placement, ad.getNetworkName());
	}


	@Override
	public final void onAdLoaded(MaxAd ad) {
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onAdLoaded", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onAdLoaded--" + ad.getAdUnitId());
		// Stops the pending five-second retry, since a loaded ad needs no further checks.
		manager.cancelRetry();
		RewardAnalytics.getInstance().logMaxAdEvent("fill", "video",manager.adUnitId,ad);
	}


	@Override
	public final void onAdDisplayed(MaxAd ad) {
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onAdDisplayed", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onAdDisplayed--" + ad.getAdUnitId());
		// The same getRevenue value is read for each of the four TaichiTool reports.
		TaichiTool.getInstance().reportImpression(ad);
		TaichiTool.getInstance().reportThreshold(ad.getRevenue());
		TaichiTool.getInstance().reportTotal(ad.getRevenue());
		TaichiTool.getInstance().addRevenueToTotal(ad.getRevenue());
		EventTracker.getInstance().logEvent("reward_imp", manager.placement, ad.getNetworkName());
	}


	@Override
	public final void onAdHidden(MaxAd ad) {
		ScriptBridge.getInstance().sendCallback("onRewardedVideoAdClosed",manager.placement);
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onAdHidden", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onAdHidden--" + ad.getAdUnitId());
		// rewardedAd is null only if createAndLoad never ran with a unit id. The immediate load
		// fetches the next ad, and the retry re-checks it every five seconds, loading again while
		// it is not ready, until onAdLoaded cancels it.
		if (manager.rewardedAd != null) {
			manager.rewardedAd.loadAd();
			manager.scheduleRetry();
		}
		// This ends the timer started in onRewardedVideoStarted and runs whether or not rewardedAd
		// exists.
		SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
	}

	@Override
	public final void onAdClicked(MaxAd ad) {
		ScriptBridge.getInstance().sendCallback("onRewardedVideoAdPlayClicked",manager.placement);
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onAdClicked", ad);
		Logger.getInstance().logError("NetBackRewardedAd", "onAdClicked--" + ad.getAdUnitId());
		RewardAnalytics.getInstance().logMaxAdEvent("click", "video",manager.adUnitId,ad);
		EventTracker.getInstance().logEvent("reward_click", manager.placement, ad.getNetworkName());
	}


	@Override
	public final void onAdLoadFailed(final String adUnitId, MaxError error) {
		if(error != null){
			RewardAnalytics.getInstance().logMaxError("reward_onAdLoadFailed",error);
			Logger.getInstance().logError("NetBackRewardedAd", "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
		}
		// The retry runs even when the error is null. scheduleRetry replaces any pending retry, so
		// each failure pushes the next check to five seconds out.
		manager.scheduleRetry();
	}

	@Override
	public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
		// A null error logs nothing. The game is told the ad closed without a reward, and a reload
		// starts as after a close.
		if(error != null){
			RewardAnalytics.getInstance().logMaxError("reward_onAdDisplayFailed",error);
			Logger.getInstance().logError("NetBackRewardedAd", "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
		}
		ScriptBridge.getInstance().sendCallback("onRewardedVideoAdClosed",manager.placement);
		if (manager.rewardedAd != null) {
			manager.rewardedAd.loadAd();
			manager.scheduleRetry();
		}
	}
}
