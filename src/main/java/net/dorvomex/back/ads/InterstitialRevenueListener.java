/*
 * Logs each paid-revenue callback for the interstitial and passes the ad's details to
 * RewardAnalytics under the interstitial_onAdRevenuePaid label.
 */
package net.dorvomex.back.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.storage.Logger;

public final class InterstitialRevenueListener
        implements MaxAdRevenueListener {

    final InterstitialAdManager manager;

    public InterstitialRevenueListener(InterstitialAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onAdRevenuePaid(MaxAd ad) {
        // The message goes through logError under the same tag the interstitial listener uses.
        Logger.getInstance().logError("NetBackInterAd", "onAdRevenuePaid:" + ad.getAdUnitId());
        RewardAnalytics.getInstance().logMaxAdInfo("interstitial_onAdRevenuePaid", ad);
    }
}
