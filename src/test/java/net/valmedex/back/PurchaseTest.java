/*
 * Exercises the purchase bridge under Robolectric against the billing stub, which cancels every
 * flow unless payNextFlow marks it paid. Each test starts the game, calls NetBackBridge, and then
 * checks three things: the messages sent to Unity under each callback name, the orders in
 * GameServer.orders, and the server events. Billing answers come on the main looper, so results
 * are read only after waiting.
 */
package net.valmedex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends GameHost {

    @Before
    public void catalogue() {
        // An inapp product at 990000 micros ($0.99) and a subs product at 4990000 micros ($4.99);
        // the revenue test reads back the first amount.
        BillingClient.addProduct("coins_100", "inapp", "100 coins", "$0.99", 990_000, "USD");
        BillingClient.addProduct("vip_weekly", "subs", "VIP weekly", "$4.99", 4_990_000, "USD");
    }

    /**
     * Builds the JSON that doPay and doSub take. The id goes in as it is, so ids passed here must
     * hold no quotes or backslashes.
     */
    private static String pay(String product) {
        return "{\"product\":\"" + product + "\",\"scene\":\"shop\"}";
    }

    /**
     * Picks the newest order by the number after the six-character prefix order-. With order-2 and
     * order-10 present it picks order-10, where comparing the strings would pick order-2. With no
     * orders, getAsInt throws NoSuchElementException.
     */
    private static Map<String, String> lastOrder() {
        return GameServer.orders.get("order-" + GameServer.orders.keySet().stream()
                .mapToInt(id -> Integer.parseInt(id.substring(6))).max().getAsInt());
    }

    /**
     * Parses only the first message under the callback as a JSON array, so a test that pays twice
     * clears UnityPlayer.messages in between.
     */
    private static JSONArray paid(String callback) throws Exception {
        await(callback, () -> !received(callback).isEmpty());
        return new JSONArray(received(callback).get(0));
    }

    @Test
    public void gameInitSendsTheConfiguredProductsTheCatalogueKnows() throws Exception {
        startGame();
        // Only one product comes back because the stub answers a query only with products of the
        // queried type; vip_weekly is a subs product and arrives in subList.
        JSONArray products = new JSONArray(received("productList").get(0));
        assertEquals(1, products.length());
        assertEquals("coins_100", products.getJSONObject(0).getString("productId"));
        JSONArray subs = new JSONArray(received("subList").get(0));
        assertEquals("vip_weekly", subs.getJSONObject(0).getString("productId"));
    }

    @Test
    public void doPayFailsForUnknownProductsAndBadJson() {
        startGame();
        NetBackBridge.doPay(pay("gems_unknown"));
        NetBackBridge.doPay("not json");
        settle();
        // Both failures send paidError, and List.contains needs one message exactly equal to the
        // unknown id.
        assertEquals(2, received("paidError").size());
        assertTrue(received("paidError").contains("gems_unknown"));
    }

    @Test
    public void unpaidFlowCancelsTheOrder() {
        startGame();
        // Without payNextFlow the stub ends this flow with USER_CANCELED and no purchases.
        NetBackBridge.doPay(pay("coins_100"));
        await("paidCancel", () -> !received("paidCancel").isEmpty());
        settle();
        assertEquals("coins_100", lastOrder().get("product_id"));
        assertEquals("cancelled", lastOrder().get("status"));
        await("purchase_fail", () -> !serverEvents("purchase_fail").isEmpty());
        assertEquals(1, serverEvents("purchase_submit").size());
        assertTrue(received("paidSuccess").isEmpty());
    }

    @Test
    public void paidFlowIsVerifiedAndReportedWithItsRevenue() throws Exception {
        startGame();
        // launchBillingFlow removes this mark, so a second doPay for coins_100 would be cancelled.
        BillingClient.payNextFlow("coins_100");
        NetBackBridge.doPay(pay("coins_100"));
        JSONObject token = paid("paidSuccess").getJSONObject(0);
        assertEquals("coins_100", token.getString("product"));
        assertEquals("inapp", token.getString("order_type"));
        assertEquals("verified", lastOrder().get("status"));
        await("purchase_success", () -> !serverEvents("purchase_success").isEmpty());
        JSONObject properties = serverEvents("purchase_success").get(0).getJSONObject("properties");
        // 990000 micros is $0.99, the amount in the 0.99::USD entry logged once.
        assertEquals(990_000, properties.getLong("purchase_amount_micros"));
        assertEquals(1, logged("AdjustExtraEvent", "0.99::USD"));
    }

    @Test
    public void paidSubscriptionMakesItAvailable() throws Exception {
        // Added before startGame so the game's startup queries find it; the stub copies the
        // matching products at the moment of each query.
        BillingClient.addProduct("vip_sub_a", "subs", "VIP A", "$1.99", 1_990_000, "USD");
        startGame();
        assertFalse(NetBackBridge.getSubsAvailable("vip_sub_a"));
        BillingClient.payNextFlow("vip_sub_a");
        NetBackBridge.doSub(pay("vip_sub_a"));
        assertEquals("subs", paid("paidSuccess").getJSONObject(0).getString("order_type"));
        settle();
        assertTrue(NetBackBridge.getSubsAvailable());
        assertTrue(NetBackBridge.getSubsAvailable("vip_sub_a"));
        assertFalse(NetBackBridge.getSubsAvailable("vip_other"));
        assertTrue(received("subsAvailable").contains("true"));
        assertTrue(received("subsAvailableArray").stream().anyMatch(a -> a.contains("\"productId\":\"vip_sub_a\"")));
    }

    @Test
    public void purchaseCompleteConsumesInAppAndAcknowledgesSubscriptions() throws Exception {
        BillingClient.addProduct("gems_10", "inapp", "10 gems", "$0.49", 490_000, "USD");
        BillingClient.addProduct("vip_sub_b", "subs", "VIP B", "$2.99", 2_990_000, "USD");
        startGame();
        BillingClient.payNextFlow("gems_10");
        NetBackBridge.doPay(pay("gems_10"));
        String inApp = paid("paidSuccess").toString();
        // Cleared so that the next paid call reads the subscription's paidSuccess, not the in-app
        // one.
        UnityPlayer.messages.clear();
        // Advances the main looper's clock by one second; the resume test shows that a refresh
        // after a flow waits that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BillingClient.payNextFlow("vip_sub_b");
        NetBackBridge.doSub(pay("vip_sub_b"));
        String sub = paid("paidSuccess").toString();

        // Consuming removes gems_10 from the stub's owned list, but acknowledging leaves vip_sub_b
        // owned with acknowledged set. The check below therefore needs the bridge to leave
        // acknowledged subscriptions out of incompleteList.
        NetBackBridge.purchaseComplete(inApp);
        NetBackBridge.purchaseComplete(sub);
        settle();
        UnityPlayer.messages.clear();
        NetBackBridge.queryIncomplete();
        settle();
        for (String list : received("incompleteList")) {
            assertFalse(list.contains("gems_10"));
            assertFalse(list.contains("vip_sub_b"));
        }
    }

    @Test
    public void queryIncompleteSendsOwnedPurchasesToVerifyList() throws Exception {
        BillingClient.addProduct("gems_20", "inapp", "20 gems", "$0.89", 890_000, "USD");
        startGame();
        BillingClient.payNextFlow("gems_20");
        NetBackBridge.doPay(pay("gems_20"));
        paid("paidSuccess");
        // gems_20 never reaches purchaseComplete, so it stays owned in the stub and must appear in
        // incompleteList.
        NetBackBridge.queryIncomplete();
        await("incompleteList", () -> received("incompleteList").stream().anyMatch(list -> list.contains("gems_20")));
    }

    @Test
    public void resumeRefreshesSubscriptionsButNotDuringAPurchase() {
        startGame();
        NetBackBridge.doPay(pay("coins_100"));
        await("paidCancel", () -> !received("paidCancel").isEmpty());
        UnityPlayer.messages.clear();
        // A resume right after the cancelled flow must not refresh subscriptions; after a second
        // of looper time, a second resume must.
        game.pause().resume();
        settle();
        assertTrue(received("subsAvailable").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.pause().resume();
        settle();
        assertFalse(received("subsAvailable").isEmpty());
    }
}
