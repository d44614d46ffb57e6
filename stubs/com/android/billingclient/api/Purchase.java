package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library: a paid purchase. A subscription's original JSON carries
 * autoRenewing; an in-app product's does not.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String sku;
    final String type;
    private final String purchaseToken;
    private final long purchaseTime;
    private final AccountIdentifiers accountIdentifiers;
    boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken, AccountIdentifiers accountIdentifiers) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = System.currentTimeMillis();
        this.accountIdentifiers = accountIdentifiers;
    }

    /**
     * Always PURCHASED, unlike the library, which can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    public synchronized String getOriginalJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", accountIdentifiers.getObfuscatedProfileId())
                    .put("acknowledged", acknowledged);
            if (BillingClient.SkuType.SUBS.equals(type)) json.put("autoRenewing", true);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
