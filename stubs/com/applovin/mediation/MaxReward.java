package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: the reward a rewarded ad grants.
 */
public interface MaxReward {
}
