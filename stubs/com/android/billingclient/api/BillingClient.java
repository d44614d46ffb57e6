package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play Billing Library's client (a billing service that can't be had here). It
 * answers unpaid: its catalogue and its purchases are empty, and every billing flow is cancelled,
 * unless a test's own call adds a product or marks the next flow for a product paid. Answers come
 * on the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> paidNext = new HashSet<>();

    /** For tests only: adds a product (type inapp or subs) to the catalogue. */
    public static synchronized void addProduct(String id, String type, String title, String price, long micros, String currency) {
        catalogue.put(id, new SkuDetails(id, type, title, price, micros, currency));
    }

    /** For tests only: the next billing flow for this product is paid. */
    public static synchronized void payNextFlow(String id) {
        paidNext.add(id);
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, because this stub never makes a pending purchase; the library uses
         * this call to turn on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds on the next main-loop turn and never calls onBillingServiceDisconnected,
     * unlike the library, which can report failed setups and lost connections.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.type)) found.add(details);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.type.equals(type)) found.add(purchase);
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(ok(), found));
    }

    /**
     * Shows no purchase screen: payNextFlow alone decides the outcome, and the result is always
     * OK. The library instead returns an error result when a flow can't start.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (paidNext.remove(sku)) {
                purchase = new Purchase(sku, params.skuDetails.getType(), UUID.randomUUID().toString(),
                        new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
                owned.add(purchase);
            }
        }
        List<Purchase> purchases = new ArrayList<>();
        if (purchase != null) purchases.add(purchase);
        BillingResult result = purchase != null ? ok() : new BillingResult(BillingResponseCode.USER_CANCELED, "user closed the flow");
        post(() -> listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        synchronized (BillingClient.class) {
            owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        post(() -> responseListener.onConsumeResponse(ok(), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    synchronized (purchase) {
                        purchase.acknowledged = true;
                    }
                }
            }
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }
}
