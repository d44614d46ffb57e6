package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX (an ad service that can't be had here): an ad that has filled.
 */
public interface MaxAd {
    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    MaxAdFormat getFormat();

    double getRevenue();
}
