package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: told of the revenue of each displayed ad.
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
