/*
 * Receives MAX revenue-paid callbacks for a banner and records each one through Logger and
 * RewardAnalytics under the event name banner_onAdRevenuePaid.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class BannerRevenueListener implements MaxAdRevenueListener{
    final BannerAdManager manager;
    public BannerRevenueListener(BannerAdManager adManager) {
        manager = adManager;
    }

    @Override
    public final void onAdRevenuePaid(final MaxAd maxAd) {
        // Emitted only while Logger is enabled.
        Logger.getInstance().logError("NetBackBannerAd", "onAdRevenuePaid:" + maxAd.getAdUnitId());
        RewardAnalytics.getInstance().logMaxAdInfo("banner_onAdRevenuePaid",maxAd);
    }

}
