/*
 * Logs each paid-revenue callback for the rewarded ad and passes the ad's details to
 * RewardAnalytics under the reward_onAdRevenuePaid label.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class RewardedRevenueListener
		implements MaxAdRevenueListener {

	final RewardedAdManager manager;

	public RewardedRevenueListener(RewardedAdManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onAdRevenuePaid(MaxAd ad) {
		// The message goes through logError under the same tag the rewarded listener uses.
		Logger.getInstance().logError("NetBackRewardedAd", "onAdRevenuePaid:" + ad.getAdUnitId());
		RewardAnalytics.getInstance().logMaxAdInfo("reward_onAdRevenuePaid", ad);
	}
}
