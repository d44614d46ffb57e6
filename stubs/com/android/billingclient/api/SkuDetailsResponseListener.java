package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library (a billing service that can't be had here).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
