/*
 * Sells in-app products and subscriptions through the Play Billing client, with a backend order
 * service and a script layer that ScriptBridge callbacks reach. A purchase starts in startPay or
 * doSub, which fetch the SKU details and then ask the backend to create an order. createOrder then
 * launches the billing flow and attaches the returned order id to it as the profile identifier.
 * The purchases listener sends each finished purchase to the backend to be verified, and the
 * script later calls completePurchase to acknowledge or consume it. initOrderPayManager, doCheck
 * and activityOnResume query owned purchases again, so unfinished ones are sent in bulk through
 * verifyList. Network calls run on TaskExecutor's executor, and the fields orderId, details,
 * purchaseScene, purchasing and subIDs are shared between those tasks and the billing callbacks.
 */
package net.dorvomex.back.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import net.valmedex.back.MainThreadHandler;
import net.valmedex.back.NetBackSdk;
import net.valmedex.back.PrefKeys;
import net.valmedex.back.ScriptBridge;
import net.valmedex.back.TaichiTool;
import net.valmedex.back.TaskExecutor;
import net.dorvomex.back.analytics.GameAnalyticsTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.JsonUtils;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. initOrderPayManager must run before any other public method, because
 * each one checks initSuccess first and returns without doing anything until it is set.
 */
public class OrderPayManager {
    /**
     * Log tag used for every message this class writes, on the main thread and on background
     * threads alike.
     */
    private static final String TAG = "ShareTracePayManager";
    private static OrderPayManager instance;
    /**
     * Created in initOrderPayManager and read by every later call. Each caller checks isReady and
     * starts a fresh connection when the client is not connected.
     */
    private BillingClient mBillingClient;

    /**
     * Holds the order id from the backend's last successful create response in createOrder. It
     * stays empty until then. The purchases listener builds its cancel URL from it, and the gaid
     * lookups use it as their default value.
     */
    private String orderId = "";
    /**
     * Written only by getSubState. When several subscriptions come back in one query, the last one
     * processed decides the final value.
     */
    private boolean subsAvailable = false;
    private Activity activity;
    /**
     * Set before the billing client is even built. It only proves that the client object exists,
     * not that it is connected.
     */
    private boolean initSuccess = false;
    /**
     * Set to true just before an order is created, and cleared one second after the purchases
     * listener reports a result. While it is true, activityOnResume skips its subscription
     * refresh.
     */
    private boolean purchasing = false;
    /**
     * SKU details of the product most recently chosen for purchase, either in-app or subscription.
     * reportEvent reads its fields and does nothing while this is still null.
     */
    private SkuDetails details;
    /**
     * The scene string from the latest startPay, doSub or doQueryAndSub body. It is attached to
     * every analytics event that follows, including a purchase's later failure or success.
     */
    private String purchaseScene = "";
    /**
     * SKUs of the auto-renewing subscriptions found by getSubState. subsAvailable(String) checks
     * against this list, which is only cleared when a query returns no subscriptions at all.
     */
    private final ArrayList<String> subIDs = new ArrayList<>();
    /**
     * Purchase-revenue logger bound to the activity. logPurchaseSuccess checks it for null, so
     * nothing is logged before initOrderPayManager runs.
     */
    private AppEventsLogger logger;

    private OrderPayManager() {

    }

    /**
     * Lazily creates the single instance on first use. Every caller shares the state held in the
     * fields above.
     */
    public static OrderPayManager getInstance() {
        if (instance == null) instance = new OrderPayManager();
        return instance;
    }

    /**
     * Keeps the activity for later billing flows and preference lookups, creates the revenue
     * logger, and builds the billing client with the listener below. As soon as the client is
     * connected, it refreshes the subscription state and sends the product lists to the script.
     */
    public void initOrderPayManager(Activity activity) {
        this.activity = activity;
        logger = AppEventsLogger.newLogger(activity);
        // Receives the outcome of every launched billing flow. Success moves on to backend
        // verification; every other outcome reports a failure, notifies the script and cancels the
        // backend order.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            Log.e(TAG, "response==" + billingResult.getResponseCode());
            // Built when the result arrives, so it names whichever order createOrder stored last,
            // which is the order this flow was launched for.
            String cancelOrderUrl = NetBackSdk.getInstance().baseUrl + "/orderpay?action=cancel&order_id=" + orderId;
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases == null) return;
                    // handlePayment sends one verify request per purchased item; items in any
                    // other state, such as pending, are skipped there.
                    handlePayment(purchases);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // Cancellation is reported to analytics with failtype "cancel", the script
                    // gets paidCancel, and the backend cancel request runs off the main thread.
                    reportEvent("purchase_fail", "cancel");
                    ScriptBridge.getInstance().sendCallback("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> cancelOrder(cancelOrderUrl));
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reportEvent("purchase_fail", "item_already_owned");
                    ScriptBridge.getInstance().sendCallback("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> cancelOrder(cancelOrderUrl));
                    // An item the user already owns is still unconsumed. Querying owned in-app
                    // purchases again sends it through verify_list; passing false skips reloading
                    // the product list.
                    queryOrderHistory(false);
                    break;
                default:
                    // The failtype joins the debug message and the response code. For example, a
                    // debug message "x" with code 6 becomes "x::6".
                    reportEvent("purchase_fail", billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
                    ScriptBridge.getInstance().sendCallback("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> cancelOrder(cancelOrderUrl));
                    break;
            }
            // The flag is cleared after a 1000 ms delay on the main thread. An activityOnResume
            // that fires while the billing screen closes therefore still sees purchasing as true
            // and skips its refresh.
            MainThreadHandler.getHandler().postDelayed(() -> purchasing = false, 1000);
        };
        initSuccess = true;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // A freshly built client is normally not connected yet, so the startConnection branch is
        // the usual path.
        if (mBillingClient.isReady()) {
            getSubState(false);
            getProducts();
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    getSubState(false);
                    getProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Re-checks owned purchases on request. Unfinished in-app purchases are verified again, the
     * subscription state is refreshed, and the product lists are sent to the script once more.
     */
    public void doCheck() {
        if (!initSuccess) return;
        if (mBillingClient.isReady()) queryOrderHistory(true);
        else mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                queryOrderHistory(true);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Queries owned in-app purchases asynchronously and passes any that exist to handlePurchase.
     * getSubState starts at once without waiting for that callback, so in-app purchases and
     * subscriptions can each produce their own verify_list request.
     */
    private void queryOrderHistory(boolean doProducts) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(
                    @NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A failed query or an empty list sends nothing to the backend.
                    if (!purchaseList.isEmpty()) handlePurchase(purchaseList);
                }
            }
        });

        getSubState(false);
        if (doProducts) getProducts();
    }

    /**
     * Reports revenue for a product the backend has confirmed. Only the product id is known at
     * this point, so the price, currency and title are fetched again as in-app SKU details before
     * anything is logged.
     */
    private void logPurchaseSuccess(String productID) {
        // verifyList passes optString's empty default when an entry has no product_id, and that
        // case logs nothing.
        if (productID.isEmpty()) return;

        // These three TaichiTool calls run before the price lookup, so they fire even when that
        // lookup fails or returns nothing.
        TaichiTool.getInstance().logEvery("30rl3w", "fb100e_fb300l_pur");
        TaichiTool.getInstance().logEvery("klwxa9", "fb100e_fb200l_pur");
        TaichiTool.getInstance().logEvery("5q3asd", "fb075e_fb200l_pur");

        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams orderParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(orderParams, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            if (skuDetailsList == null) return;
            if (skuDetailsList.isEmpty()) return;
            SkuDetails skuDetails = skuDetailsList.get(0);
            long revenue = skuDetails.getPriceAmountMicros();
            // Worked example: 1,990,000 micros gives revenueAmount 199 (integer hundredths,
            // truncated by the cast) and value 1.99.
            int revenueAmount = (int) (revenue / 10000);
            double value = revenue / 1000000.0;
            // The price is kept as a string so that the same value feeds both the BigDecimal for
            // the revenue logger and the double for the Adjust revenue.
            String purchasePrice = Double.toString(value);
            String purchaseCurrencyCode = skuDetails.getPriceCurrencyCode();
            String skuName = skuDetails.getTitle();
            if (TextUtils.isEmpty(purchasePrice) || TextUtils.isEmpty(purchaseCurrencyCode)) return;
            if (logger != null) {
                Bundle bundle = new Bundle();
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productID);
                logger.logPurchase(new BigDecimal(purchasePrice), Currency.getInstance(purchaseCurrencyCode), bundle);
            }
            Log.e(TAG, "logPurchaseSuccess::" + purchasePrice + "::" + purchaseCurrencyCode);
            // Arguments in order: currency code, revenueAmount in hundredths, SKU title, product
            // id, and purchaseScene.
            GameAnalytics.addBusinessEvent(purchaseCurrencyCode, revenueAmount, skuName, productID, purchaseScene);
            AdjustEvent adjustEvent = new AdjustEvent("9x1yw7");
            // Adjust gets the decimal price, for example 1.99, in the store's currency code.
            adjustEvent.setRevenue(Double.parseDouble(purchasePrice), purchaseCurrencyCode);
            Adjust.trackEvent(adjustEvent);
        });
    }

    /**
     * Handles the purchases delivered by the billing listener right after a flow. For each
     * purchased item it reads back the profile id (the backend order id from createOrder) and the
     * account id (the uid used at launch), then sends one verify request.
     */
    private void handlePayment(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // An empty SKU list or missing identifiers return from the whole method, so no
            // purchase after that one in the list is processed.
            if (purchase.getSkus().isEmpty()) return;
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (identifiers == null) return;
            try {
                // This local variable hides the orderId field. It holds the profile identifier
                // attached when the flow was launched.
                String orderId = identifiers.getObfuscatedProfileId();
                // The stored gaid is used when one exists; otherwise this purchase's order id is
                // used as the default.
                String gaid = SharedPrefs.getString(activity, PrefKeys.googleAdvertisementKey, orderId);
                String uid = identifiers.getObfuscatedAccountId();
                String json = purchase.getOriginalJson();
                String productId = purchase.getSkus().get(0);
                Log.e(TAG, "handlePayment==" + purchase.getOriginalJson());
                String purchaseToken = purchase.getPurchaseToken();
                JSONObject tokenEntity = new JSONObject();
                tokenEntity.put("token", purchaseToken);
                tokenEntity.put("product", productId);
                // A subscription purchase's original JSON contains an autoRenewing key, and that
                // key is how subscriptions are told apart from in-app items here. Subscriptions
                // that are already acknowledged are skipped.
                if (json.contains("autoRenewing")) {// subs
                    if (purchase.isAcknowledged()) continue;
                    tokenEntity.put("order_type", BillingClient.SkuType.SUBS);
                    JSONArray tokenArray = new JSONArray();
                    tokenArray.put(tokenEntity);
                    // Every value reaches the backend in the query string, and the POST carries no
                    // body. tokenArray never goes to the server: on success verifyOrder forwards
                    // it to the script in paidSuccess, in the same order_type and token shape that
                    // completePurchase reads.
                    String url = NetBackSdk.getInstance().baseUrl + "/orderpay?action=verify"
                            + "&order_id=" + orderId + "&uid=" + uid
                            + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                            + "&product_id=" + productId + "&order_type=subs&token=" + purchaseToken;
                    TaskExecutor.getInstance().executor.execute(() -> verifyOrder(url, tokenArray.toString()));
                } else {
                    tokenEntity.put("order_type", BillingClient.SkuType.INAPP);
                    JSONArray tokenArray = new JSONArray();
                    tokenArray.put(tokenEntity);
                    String url = NetBackSdk.getInstance().baseUrl + "/orderpay?action=verify"
                            + "&order_id=" + orderId + "&uid=" + uid
                            + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                            + "&product_id=" + productId + "&order_type=inapp&token=" + purchaseToken;
                    TaskExecutor.getInstance().executor.execute(() -> verifyOrder(url, tokenArray.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects every purchased item into one JSON array and posts it to verify_list in a single
     * background request. Each entry carries the token, product_id, order_id, uid and order_type;
     * unlike handlePayment, no gaid default comes from the order id.
     */
    private void handlePurchase(List<Purchase> purchases) {
        JSONArray tokens = new JSONArray();
        String gaid = SharedPrefs.getString(activity, PrefKeys.googleAdvertisementKey, "0000");
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // As in handlePayment, an empty SKU list or missing identifiers end the whole scan.
            // Entries collected before that point are then never sent.
            if (purchase.getSkus().isEmpty()) return;
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (identifiers == null) return;
            try {
                String orderId = identifiers.getObfuscatedProfileId();
                String uid = identifiers.getObfuscatedAccountId();
                String json = purchase.getOriginalJson();
                String productId = purchase.getSkus().get(0);
                Log.e(TAG, "handlePurchase==" + json);
                String purchaseToken = purchase.getPurchaseToken();
                JSONObject tokenEntity = new JSONObject();
                tokenEntity.put("token", purchaseToken);
                tokenEntity.put("product_id", productId);
                tokenEntity.put("order_id", orderId);
                tokenEntity.put("uid", uid);
                if (json.contains("autoRenewing")) {// subs
                    // Acknowledged subscriptions are skipped. In-app purchases are always
                    // included, because they stay in query results until they are consumed.
                    if (purchase.isAcknowledged()) continue;
                    tokenEntity.put("order_type", BillingClient.SkuType.SUBS);
                    tokens.put(tokenEntity);
                } else {
                    tokenEntity.put("order_type", BillingClient.SkuType.INAPP);
                    tokens.put(tokenEntity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If every purchase was skipped, no request is made.
        if (tokens.length() == 0) return;
        String url = NetBackSdk.getInstance().baseUrl + "/orderpay?action=verify_list&gaid=" + gaid + "&package=" + activity.getPackageName();
        String body = tokens.toString();
        TaskExecutor.getInstance().executor.execute(() -> verifyList(url, body));
    }

    /**
     * Finishes purchases once the script layer is done with them. The body is a JSON array of
     * objects that each have order_type and token. Subscriptions are acknowledged and every other
     * type is consumed, which lets consumed products be bought again; the results are only logged.
     */
    public void completePurchase(String body) {
        if (!initSuccess)return;
        try {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject purchaseObject = (JSONObject) array.get(i);
                // getString throws when a key is missing, and the catch below then stops
                // processing of all remaining elements.
                String type = purchaseObject.getString("order_type");
                String token = purchaseObject.getString("token");
                if (BillingClient.SkuType.SUBS.equals(type)) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> Log.e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode()));
                } else {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                    mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) ->
                            Log.e(TAG, "consumeAsync==" + billingResult.getResponseCode()));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the configured product and subscription lists to the script. Nothing happens when the
     * configuration has no pay model. After a reconnect the lists are fetched only if setup
     * returned OK.
     */
    public void getProducts() {
        ConfigurationModel.GooglePayModel googlePayModel = ConfigurationModel.getConfig().getGooglePayModel();
        if (googlePayModel == null) return;
        if (mBillingClient.isReady()) getProductListByConfigID(googlePayModel);
        else mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    getProductListByConfigID(googlePayModel);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Starts an in-app purchase from a script request whose JSON has product and scene keys;
     * optString turns a missing key into an empty string. The scene is stored first so that
     * analytics for this purchase carry it. Connection failures reach the script as paidError with
     * a prefix and the product id.
     */
    public void startPay(String body) {
        if (!initSuccess) return;
        try {
            JSONObject object = new JSONObject(body);
            String id = object.optString("product");
            purchaseScene = object.optString("scene");
            if (mBillingClient.isReady()) getProductListByConfigID(id);
            else mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        getProductListByConfigID(id);
                    } else {
                        ScriptBridge.getInstance().sendCallback("paidError","billingResult::" + id);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    ScriptBridge.getInstance().sendCallback("paidError", "BillingServiceDisconnected::" + id);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ScriptBridge.getInstance().sendCallback("paidError", e.getMessage());
        }
    }

    /**
     * Runs two independent queries: configured in-app ids go to the script as productList and
     * subscription ids as subList. Each SkuDetails' raw store JSON is parsed back into a generic
     * object, so the callback receives a JSON array of the store entries. An empty in-app id list
     * does not stop the subscription query.
     */
    private void getProductListByConfigID(ConfigurationModel.GooglePayModel googlePayModel) {
        String[] ids = googlePayModel.getProductIDs();
        if (ids != null && ids.length != 0) {
            List<String> skuList = Arrays.asList(ids);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            SkuDetailsParams params = builder.build();
            mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                    Log.e(TAG, "code != OK");
                    return;
                }
                if (list.isEmpty()) return;
                List<Object> details = new ArrayList<>();
                for (SkuDetails skuDetails : list) {
                    String json = skuDetails.getOriginalJson();
                    details.add(JsonUtils.fromJson(json, Object.class));
                }
                String detailsJson = JsonUtils.toJson(details);
                ScriptBridge.getInstance().sendCallback("productList", detailsJson);
                Log.e(TAG, "doQuery==" + detailsJson);
            });
        }

        String[] subIds = googlePayModel.getSubIDs();
        if (subIds == null || subIds.length == 0) return;
        List<String> skuList = Arrays.asList(subIds);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        SkuDetailsParams params = builder.build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            // A null list returns before the response code is checked. Other failures are only
            // logged, with the code and the list size.
            if (list == null) return;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list.isEmpty()) return;
                List<Object> details = new ArrayList<>();
                for (SkuDetails skuDetails : list) {
                    String json = skuDetails.getOriginalJson();
                    details.add(JsonUtils.fromJson(json, Object.class));
                }
                String detailsJson = JsonUtils.toJson(details);
                ScriptBridge.getInstance().sendCallback("subList", detailsJson);
                Log.e(TAG, "subListJson==" + detailsJson);
            } else
                Log.e(TAG, "code==" + billingResult.getResponseCode() + ", size==" + list.size());
        });
    }

    /**
     * First step of an in-app purchase. A failed or empty lookup sends paidError with the product
     * id. On success it marks purchasing, records details, and hands order creation to the
     * executor; createOrder launches the flow itself once the backend returns an order id.
     */
    private void getProductListByConfigID(String productID) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = builder.build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            int code = billingResult.getResponseCode();
            if (code != BillingClient.BillingResponseCode.OK || list == null) {
                Log.e(TAG, "code == " + code);
                ScriptBridge.getInstance().sendCallback("paidError", productID);
                return;
            }
            if (list.size() == 0) {
                Log.e(TAG, "size == 0");
                ScriptBridge.getInstance().sendCallback("paidError", productID);
                return;
            }
            purchasing = true;
            details = list.get(0);
            Log.e(TAG, "inappJson==" + details.getOriginalJson());
            // The analytics distinct id is used as the uid in the create URL and also attached to
            // the flow as the account identifier. handlePayment reads it back from there as uid.
            String obfuscatedId = SensorsDataAPI.sharedInstance().getDistinctId();
            // With no stored gaid, this falls back to the orderId field, which still holds the
            // previous order's id or an empty string.
            String gaid = SharedPrefs.getString(activity, PrefKeys.googleAdvertisementKey, orderId);
            BillingFlowParams.Builder flowParamsBuilder =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .setObfuscatedAccountId(obfuscatedId);
            // The order data travels only in the query string; createOrder sends a POST with no
            // body.
            String url = NetBackSdk.getInstance().baseUrl + "/orderpay?action=create"
                    + "&uid=" + obfuscatedId + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                    + "&product_id=" + details.getSku() + "&order_type=" + details.getType()
                    + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                    + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
            TaskExecutor.getInstance().executor.execute(() -> createOrder(url, flowParamsBuilder));
            // purchase_submit is reported once the order request is queued, not after the flow
            // opens. details was set just above, so reportEvent does not skip it.
            reportEvent("purchase_submit", "");
        });
    }

    /**
     * Sends one analytics event describing the product in details, to both trackers. Nothing is
     * sent while details is null.
     */
    private void reportEvent(String eventName, String failType) {//事件上报
        if (details == null) return;
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("purchase_id", details.getSku());
        parameter.put("purchase_scene", purchaseScene);
        parameter.put("purchase_type", details.getType());
        parameter.put("purchase_currency_code", details.getPriceCurrencyCode());
        // The price is converted from micros, so 1,990,000 becomes 1.99; the raw micros value is
        // sent as well.
        parameter.put("purchase_price", details.getPriceAmountMicros() / 1E6d);
        parameter.put("purchase_amount_micros", details.getPriceAmountMicros());
        // Successful events pass an empty failtype, so the purchase_failtype key appears only on
        // failures.
        if (!TextUtils.isEmpty(failType)) parameter.put("purchase_failtype", failType);

        RewardAnalytics.getInstance().trackEventWithParams(eventName, parameter);
        GameAnalyticsTracker.getInstance().trackEvent(eventName, parameter);
    }

    /**
     * Subscription counterpart of startPay. It uses getString, so a missing product or scene key
     * throws and reaches the script as paidError with the exception message. doQueryAndSub parses
     * the raw body again on its own.
     */
    public void doSub(String body) {
        if (!initSuccess) return;
        try {
            JSONObject object = new JSONObject(body);
            String productId = object.getString("product");
            purchaseScene = object.getString("scene");
            if (mBillingClient.isReady()) doQueryAndSub(body);
            else mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        doQueryAndSub(body);
                    else ScriptBridge.getInstance().sendCallback("paidError", "billingResult::" + productId);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    ScriptBridge.getInstance().sendCallback("paidError", "BillingServiceDisconnected::" + productId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ScriptBridge.getInstance().sendCallback("paidError", e.getMessage());
        }
    }

    /**
     * Looks up the subscription's SKU details and then follows the same create-order path as
     * in-app purchases, except that no purchase_submit event is reported. A failed query sends
     * paidError with an empty message, while an empty result sends the product id.
     */
    private void doQueryAndSub(String body) {
        try {
            JSONObject object = new JSONObject(body);
            String productId = object.getString("product");
            purchaseScene = object.getString("scene");
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            SkuDetailsParams params = builder.build();
            mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                    Log.e(TAG, "code != 0");
                    ScriptBridge.getInstance().sendCallback("paidError", "");
                    return;
                }
                if (list.size() == 0) {
                    ScriptBridge.getInstance().sendCallback("paidError", productId);
                    return;
                }
                purchasing = true;
                details = list.get(0);
                Log.e(TAG, "subJson==" + details.getOriginalJson());
                String obfuscatedId = SensorsDataAPI.sharedInstance().getDistinctId();
                String gaid = SharedPrefs.getString(activity, PrefKeys.googleAdvertisementKey, orderId);
                BillingFlowParams.Builder flowParamsBuilder =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .setObfuscatedAccountId(obfuscatedId);
                String url = NetBackSdk.getInstance().baseUrl + "/orderpay?action=create"
                        + "&uid=" + obfuscatedId + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                        + "&product_id=" + details.getSku() + "&order_type=" + details.getType()
                        + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                        + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
                TaskExecutor.getInstance().executor.execute(() -> createOrder(url, flowParamsBuilder));
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ScriptBridge.getInstance().sendCallback("paidError", e.getMessage());
        }
    }

    /**
     * Refreshes the subscription state when the activity resumes. It is skipped while purchasing
     * is true, so the refresh does not run in the middle of a flow.
     */
    public void activityOnResume() {
        if (!initSuccess)return;
        if (purchasing) return;
        if (mBillingClient.isReady()) getSubState(false);
        else mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                getSubState(false);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Queries active subscriptions and publishes their state to the script, both per product and
     * as a subsAvailableArray. When isPaidSuccess is false the subscriptions are also sent through
     * handlePurchase for verify_list; verifyOrder passes true so that a subscription it has just
     * verified is not sent again.
     */
    private void getSubState(boolean isPaidSuccess) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    // No subscriptions: the flag is cleared, subIDs is emptied, and the script is
                    // told false.
                    if (purchases.isEmpty()) {
                        ScriptBridge.getInstance().sendCallback("subsAvailable", "false");
                        subsAvailable = false;
                        subIDs.clear();
                    } else {
                        if (!isPaidSuccess) handlePurchase(purchases);
                        try {
                            JSONArray array = new JSONArray();
                            for (Purchase purchase : purchases) {
                                JSONObject object = new JSONObject();
                                JSONObject info = new JSONObject(purchase.getOriginalJson());
                                String skuId = purchase.getSkus().get(0);
                                object.put("productId", skuId);
                                // getBoolean and getInt throw when a key is missing. The catch
                                // then sets the flag to false and the subsAvailableArray callback
                                // is never sent.
                                boolean autoRenewing = info.getBoolean("autoRenewing");
                                int state = info.getInt("purchaseState");
                                if (autoRenewing) {
                                    object.put("subsAvailable", true);
                                    subIDs.add(skuId);
                                    ScriptBridge.getInstance().sendCallback("subsAvailable", "true");
                                    // The start time is the purchaseTime value from the purchase
                                    // JSON, sent to the script as a string.
                                    ScriptBridge.getInstance().sendCallback("startTime", "" + info.getLong("purchaseTime"));
                                    subsAvailable = true;
                                } else {
                                    object.put("subsAvailable", false);
                                    subIDs.remove(skuId);
                                    ScriptBridge.getInstance().sendCallback("subsAvailable", "false");
                                    Log.e(TAG, "No Subs");
                                    subsAvailable = false;
                                }
                                array.put(object);
                            }
                            ScriptBridge.getInstance().sendCallback("subsAvailableArray", array.toString());
                        } catch (JSONException e) {
                            subsAvailable = false;
                            ScriptBridge.getInstance().sendCallback("subsAvailable", "false");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // On a failed query the flag becomes false, but subIDs keeps its previous
                    // entries.
                    subsAvailable = false;
                    Log.e(TAG, "responseCode==" + code);
                    ScriptBridge.getInstance().sendCallback("subsAvailable", "false");
                }
            }
        });
    }

    /**
     * Runs on the executor. It posts the create URL with no body and a 30 s read timeout. When the
     * backend answers code 200 with data, it stores order_id in the field and launches the billing
     * flow with that id as the profile identifier.
     */
    private void createOrder(String url, BillingFlowParams.Builder flowParamsBuilder) {
        BufferedReader in = null;
        Log.e(TAG, "createOrder::" + url);
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            // getResponseCode sends the request. The error stream is read for non-200 statuses so
            // that the body can be logged.
            InputStream input = connection.getResponseCode() == 200 ?
                    connection.getInputStream() : connection.getErrorStream();
            in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) buffer.append(line);
            String result = buffer.toString();
            // A non-200 HTTP status is only logged, and the script gets no callback for it. A
            // code-200 answer without data also does nothing.
            if (connection.getResponseCode() == 200) {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("code");
                if (code == 200) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        orderId = data.optString("order_id");
                        BillingFlowParams flowParams = flowParamsBuilder.setObfuscatedProfileId(orderId).build();
                        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
                        int resultCode = billingResult.getResponseCode();
                        Log.d(TAG, "orderId::" + orderId + "," + "result billingCode==" + resultCode);
                    }
                } else {
                    String errorMsg = object.optString("message");
                    ScriptBridge.getInstance().sendCallback("paidError", errorMsg);
                }
            }
            Log.e(TAG, "create order result = " + result);
        } catch (Exception e) {
            ScriptBridge.getInstance().sendCallback("paidError", e.getMessage());
            e.printStackTrace();
            HashMap<String, Object> parameter = new HashMap<>();
            parameter.put("error_msg", e.getMessage());
            RewardAnalytics.getInstance().trackEventWithParams("create_order_error", parameter);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the batched tokens from handlePurchase as a JSON body. When the backend confirms them,
     * it forwards the returned data array to the script as incompleteList and logs revenue for
     * each entry's product_id. Failures are only tracked as verify_list_error, with no script
     * callback.
     */
    private void verifyList(String url, String body) {
        Log.e(TAG, "verifyList::" + url);
        BufferedReader in = null;
        OutputStream out = null;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            out = connection.getOutputStream();
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            out.write(body.getBytes());
            out.flush();
            int code = connection.getResponseCode();
            InputStream input = code == 200 ?
                    connection.getInputStream() : connection.getErrorStream();
            in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) buffer.append(line);
            String result = buffer.toString();
            Log.e(TAG, "verify list result = " + result);
            if (code == 200) {
                JSONObject object = new JSONObject(result);
                int resultCode = object.optInt("code");
                if (resultCode == 200) {
                    JSONArray array = object.optJSONArray("data");
                    // A missing data array ends the method; the finally block still closes both
                    // streams.
                    if (array == null) return;
                    ScriptBridge.getInstance().sendCallback("incompleteList", array.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject productObj = array.getJSONObject(i);
                        logPurchaseSuccess(productObj.optString("product_id"));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "verify list Exception = ");
            e.printStackTrace();
            HashMap<String, Object> parameter = new HashMap<>();
            parameter.put("error_msg", e.getMessage());
            RewardAnalytics.getInstance().trackEventWithParams("verify_list_error", parameter);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Verifies a single purchase from handlePayment. On confirmation it reports purchase_success,
     * sends tokenList to the script as paidSuccess, refreshes subscriptions and logs revenue. Any
     * exception, including a response with no code key (getInt throws), becomes paidError plus a
     * verify_order_error event.
     */
    private void verifyOrder(String url, String tokenList) {
        BufferedReader in = null;
        Log.e(TAG, "verifyOrder::" + url);
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            InputStream input = code == 200 ?
                    connection.getInputStream() : connection.getErrorStream();
            in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) buffer.append(line);
            String result = buffer.toString();
            Log.e(TAG, "verify order result = " + result);
            if (code == 200) {
                JSONObject object = new JSONObject(result);
                int errorCode = object.getInt("code");
                if (errorCode == 200) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        String productId = data.optString("product_id");
                        reportEvent("purchase_success", "");
                        ScriptBridge.getInstance().sendCallback("paidSuccess", tokenList);
                        // Passing true keeps getSubState from sending the subscription just
                        // verified through verify_list again.
                        getSubState(true);
                        logPurchaseSuccess(productId);
                    }
                } else if (errorCode == 40009) {
                    // The backend code 40009 is reported to the script as a cancellation, not as
                    // an error.
                    ScriptBridge.getInstance().sendCallback("paidCancel", "");
                } else {
                    String errorMsg = object.optString("message");
                    ScriptBridge.getInstance().sendCallback("paidError", errorMsg);
                }
            } else {
                // For a non-200 HTTP status, the raw response body is passed to the script as the
                // error text.
                ScriptBridge.getInstance().sendCallback("paidError", result);
            }
        } catch (Exception e) {
            ScriptBridge.getInstance().sendCallback("paidError", e.getMessage());
            Log.e(TAG, "verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> parameter = new HashMap<>();
            parameter.put("error_msg", e.getMessage());
            RewardAnalytics.getInstance().trackEventWithParams("verify_order_error", parameter);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the backend to drop an order the user did not finish. The response is only logged and
     * failures are only printed, so the purchase outcome does not depend on this request.
     */
    private void cancelOrder(String url) {
        Log.e(TAG, "cancelOrder::" + url);
        BufferedReader in = null;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            InputStream input = code == 200 ?
                    connection.getInputStream() : connection.getErrorStream();
            in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) buffer.append(line);
            String result = buffer.toString();
            Log.e(TAG, "cancelOrder::" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 是否有订阅
     *
     * @return true => 有订阅
     */
    public boolean subsAvailable() {
        // Returns the value left by the last getSubState run; it is false until a query has
        // completed.
        return subsAvailable;
    }

    /**
     * Checks one SKU. It returns true only when the overall flag is set and the SKU is in subIDs,
     * and an empty SKU is always false. The flag follows the last subscription processed, so an
     * auto-renewing SKU listed before a non-renewing one reads as false.
     */
    public boolean subsAvailable(String sku) {
        if (TextUtils.isEmpty(sku)) return false;
        Log.e(TAG, "subsAvailable::" + sku);
        if (!subsAvailable) return false;
        return subIDs.contains(sku);
    }
}
