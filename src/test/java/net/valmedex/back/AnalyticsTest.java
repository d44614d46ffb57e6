/*
 * Tests how the bridge's event calls fan out: records posted to the server, lines captured from
 * GameAnalytics, Adjust extras in the log and flags in preferences. It also tests how Adjust
 * attribution updates reach the game and later server records. Server records arrive from the
 * background executor, so checks on them go through properties, which waits until enough have
 * arrived.
 */
package net.valmedex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.List;

import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends GameHost {

    /**
     * Waits, within await's 20-second limit, until at least count records of the event have
     * reached the server, then returns the properties of the count-th one; count 2 means the
     * second record.
     */
    private static JSONObject properties(String event, int count) throws Exception {
        await(count + " " + event, () -> serverEvents(event).size() >= count);
        return serverEvents(event).get(count - 1).getJSONObject("properties");
    }

    /**
     * Counts captured GameAnalytics lines exactly equal to the text, such as design level_up.
     */
    private static long gaEvents(String line) {
        return GameAnalytics.events.stream().filter(line::equals).count();
    }

    @Test
    public void logEventTracksRewardEventsOnceAndOthersEveryTime() throws Exception {
        startGame();
        // ad_reward_imp sent twice gives one server record and a stored flag of the same name.
        // level_up sent twice is posted both times and also reaches GameAnalytics twice.
        NetBackBridge.logEvent("ad_reward_imp");
        NetBackBridge.logEvent("ad_reward_imp");
        NetBackBridge.logEvent("level_up");
        NetBackBridge.logEvent("level_up");
        // The executor runs tasks in order, so once the second level_up has arrived, any
        // ad_reward_imp record queued earlier has too, and the count of one below is final.
        properties("level_up", 2);
        assertEquals(1, serverEvents("ad_reward_imp").size());
        assertTrue(SharedPrefs.getBoolean(app, "ad_reward_imp"));
        assertEquals(2, gaEvents("design level_up"));
    }

    @Test
    public void logEventStatusSendsThePairAndDesignParamsToAdjustAndFirebase() throws Exception {
        startGame();
        // Four Design calls give four server records. Adjust gets nuser_play3 once, with the
        // yjhhlv flag stored, and pass_success both times. Of the three level calls, those with an
        // empty category or status reach no GameAnalytics line, so GameAnalytics totals 2 + 2 + 1
        // = 5.
        NetBackBridge.logEventStatus("Design", "nuser_play3");
        NetBackBridge.logEventStatus("Design", "nuser_play3");
        NetBackBridge.logEventStatus("Design", "pass_success");
        NetBackBridge.logEventStatus("Design", "pass_success");
        NetBackBridge.logEventStatus("level", "");
        NetBackBridge.logEventStatus("", "start");
        NetBackBridge.logEventStatus("level", "start");
        // The server record puts the status under its category as the property name, for example
        // Design holding nuser_play3.
        assertEquals("nuser_play3", properties("Design", 1).getString("Design"));
        assertEquals("start", properties("level", 1).getString("level"));
        assertEquals(4, serverEvents("Design").size());
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_play3"));
        assertTrue(SharedPrefs.getBoolean(app, "yjhhlv"));
        assertEquals(2, logged("AdjustExtraEvent", "eventName::pass_success"));
        assertEquals(2, gaEvents("design Design:nuser_play3"));
        assertEquals(1, gaEvents("design level:start"));
        assertEquals(5, GameAnalytics.events.size());
    }

    @Test
    public void logEventNormalRoutesResourceProgressionAndDesignEvents() throws Exception {
        startGame();
        // flowType source and spent become Source and Sink, and amounts become doubles. The third
        // Resource call lacks amount and produces no GameAnalytics line.
        NetBackBridge.logEventNormal("Resource", "{\"flowType\":\"source\",\"currency\":\"coin\",\"amount\":5,\"itemType\":\"IAP\",\"itemId\":\"pack\"}");
        NetBackBridge.logEventNormal("Resource", "{\"flowType\":\"spent\",\"currency\":\"hero\",\"amount\":1,\"itemType\":\"gameOutput\",\"itemId\":\"h1\"}");
        NetBackBridge.logEventNormal("Resource", "{\"flowType\":\"source\",\"currency\":\"coin\",\"itemType\":\"IAP\",\"itemId\":\"pack\"}");
        // success maps to Complete, and the absent third progression prints as null.
        NetBackBridge.logEventNormal("Progression", "{\"progressionStatus\":\"success\",\"progression01\":\"w1\",\"progression02\":\"l3\"}");
        NetBackBridge.logEventNormal("purchase_fail", "{\"purchase_type\":\"inapp\",\"purchase_scene\":\"shop\",\"purchase_id\":\"gem\"}");
        // engine_info and malformed JSON reach neither the server nor GameAnalytics. Other names
        // go to the server with their JSON as properties, and to GameAnalytics as a design id
        // joining the name with a key_value pair, such as level_end:stage_3.
        NetBackBridge.logEventNormal("engine_info", "{\"engine\":\"cocos\"}");
        NetBackBridge.logEventNormal("broken", "{not json");
        NetBackBridge.logEventNormal("level_end", "{\"stage\":\"3\"}");

        assertEquals("3", properties("level_end", 1).getString("stage"));
        assertEquals("inapp", properties("purchase_fail", 1).getString("purchase_type"));
        assertTrue(serverEvents("engine_info").isEmpty());
        assertTrue(serverEvents("broken").isEmpty());
        assertEquals(List.of(
                "resource Source coin 5.0 IAP pack",
                "resource Sink hero 1.0 gameOutput h1",
                "progression Complete w1 l3 null",
                "design purchase_fail:purchase_id_gem {purchase_id=gem}",
                "design level_end:stage_3 {stage=3}"), GameAnalytics.events);
    }

    @Test
    public void adjustAttributionRegistersTheMediaSourceAndReportsToTheGame() throws Exception {
        startGame();
        // The listener is taken from the config Adjust was started with, so calling it delivers an
        // attribution the way Adjust would.
        OnAttributionChangedListener adjust = adjustConfig().onAttributionChangedListener;
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google Organic Search";
        attribution.campaign = "spring";
        attribution.adgroup = "group";
        attribution.creative = "banner";
        // A NaN cost is reported to the game as 0.0.
        attribution.costAmount = Double.NaN;
        attribution.costCurrency = "USD";
        adjust.onAttributionChanged(attribution);
        JSONObject report = new JSONObject(received("eventCallback").get(received("eventCallback").size() - 1));
        assertEquals("Google Organic Search", report.getString("channel"));
        assertEquals("spring", report.getString("campaign_name"));
        assertEquals("group", report.getString("adgroup_name"));
        assertEquals("banner", report.getString("creative_name"));
        assertEquals("0.0", report.getString("ad_cost"));
        assertEquals("USD", report.getString("ad_cost_currency"));
        // An accepted attribution resends sdkIDs, making two with the one from game init.
        assertEquals(2, received("sdkIDs").size());
        NetBackBridge.logEvent("after_organic");
        // This organic network is recorded as the media source organic on later server records,
        // while the paid network name below is kept as it is.
        assertEquals("organic", properties("after_organic", 1).getString("$media_source"));

        attribution.network = "Facebook Installs";
        adjust.onAttributionChanged(attribution);
        NetBackBridge.logEvent("after_paid");
        assertEquals("Facebook Installs", properties("after_paid", 1).getString("$media_source"));

        int callbacks = received("eventCallback").size();
        // A null network and a null attribution are both ignored: no new eventCallback and no
        // further sdkIDs beyond the third.
        attribution.network = null;
        adjust.onAttributionChanged(attribution);
        adjust.onAttributionChanged(null);
        assertEquals(callbacks, received("eventCallback").size());
        // Over all these updates onStuffTurnChanged has been sent once, with false.
        assertEquals(List.of("false"), received("onStuffTurnChanged"));
        assertEquals(3, received("sdkIDs").size());
    }
}
