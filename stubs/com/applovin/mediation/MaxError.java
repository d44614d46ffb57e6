package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: why a load or a display failed.
 */
public interface MaxError {
    int getCode();

    String getMessage();

    String getAdLoadFailureInfo();

    String getWaterfall();
}
