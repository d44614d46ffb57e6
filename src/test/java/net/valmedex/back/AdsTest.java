/*
 * Tests the ad flow end to end against the StandInAd flags: loading the configured units at start,
 * retry timing while fills fail, placement names echoed back to the game, the banner's place in
 * the content view, click reporting, and the revenue and install-day events that are logged. Each
 * test starts from GameHost's reset state. It changes a StandInAd flag or a stored timestamp, then
 * drives time with the main looper and settle.
 */
package net.valmedex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAd;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import net.dorvomex.back.ads.BannerAdManager;
import net.dorvomex.back.ads.InterstitialAdManager;
import net.dorvomex.back.ads.RewardedAdManager;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.example.ExampleActivity;
import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends GameHost {

    /**
     * Advances the main looper's clock by whole seconds so that delayed retries fire, then settles
     * so any background work they queue also finishes.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /**
     * Counts eventCallback messages whose JSON carries the given ad_event; a message without the
     * field reads as empty and never matches a named event.
     */
    private static long adEvents(String adEvent) throws Exception {
        long count = 0;
        for (String message : received("eventCallback")) {
            if (adEvent.equals(new JSONObject(message).optString("ad_event"))) count++;
        }
        return count;
    }

    @Test
    public void sdkInitLoadsTheThreeConfiguredUnits() {
        startGame();
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());
        assertTrue(InterstitialAdManager.getInstance().interstitialAd.isReady());
        assertFalse(BannerAdManager.getInstance().loadFailed);
        assertEquals("banner-unit-1", BannerAdManager.getInstance().adUnitId);
    }

    @Test
    public void debugFlagAndShowAdDebugOpenTheDebuggerOnlyOnceInitialised() {
        // Marks AppLovin as not initialised, so the first showADDebug, made before settling, finds
        // the SDK not ready and opens nothing.
        ReflectionHelpers.setStaticField(AppLovinSdk.class, "initialized", false);
        int before = AppLovinSdk.debuggerShown;
        NetBackSdk.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
        NetBackBridge.showADDebug();
        assertEquals(before, AppLovinSdk.debuggerShown);
        // Settling lets the SDK finish initialising, so the next call opens the debugger exactly
        // once.
        settle();
        NetBackBridge.showADDebug();
        assertEquals(before + 1, AppLovinSdk.debuggerShown);

        // With the configuration's debug flag on, starting the game opens the debugger by itself,
        // bringing the count to two above the starting value.
        ConfigurationModel.getConfig().getMaxModel().setDebug(true);
        startGame();
        assertEquals(before + 2, AppLovinSdk.debuggerShown);
    }

    @Test
    public void rewardedAdRetriesUntilFilledThenShowsWithItsPlacement() throws Exception {
        StandInAd.fill = false;
        startGame();
        long requests = adEvents("request");
        // Asking while nothing is loaded stores ad_reward_request in preferences and sends one
        // more request event.
        assertFalse(NetBackBridge.rewardADReady("shop"));
        assertTrue(SharedPrefs.getBoolean(app, "ad_reward_request"));
        assertEquals(requests + 1, adEvents("request"));
        settle();
        StandInAd.fill = true;
        // Five seconds on the main clock are enough for the pending retry to run and, with fills
        // now on, load an ad.
        idleFor(5);
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());

        // Readiness does not depend on the placement asked about: the ad loaded after a shop query
        // reports ready for menu.
        assertTrue(NetBackBridge.rewardADReady("menu"));
        UnityPlayer.messages.clear();
        // The whole show completes within this call, so the start, reward and close callbacks are
        // already present, each carrying the placement passed here.
        NetBackBridge.showRewardAD("shop");
        assertEquals(List.of("shop"), received("onRewardedVideoAdPlayStart"));
        assertEquals(List.of("shop"), received("onReward"));
        assertEquals(List.of("shop"), received("onRewardedVideoAdClosed"));
        assertEquals(1, adEvents("impression"));
        assertEquals(1, adEvents("reward"));
        // After the close the manager loads the next ad, and settling is enough for it to be ready
        // again.
        settle();
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());

        // A ready ad that fails to display closes without a reward and reloads.
        StandInAd.display = false;
        UnityPlayer.messages.clear();
        NetBackBridge.showRewardAD("shop");
        assertEquals(List.of("shop"), received("onRewardedVideoAdClosed"));
        assertTrue(received("onReward").isEmpty());
        StandInAd.display = true;
        settle();
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());
    }

    @Test
    public void interstitialRetriesEveryThirtySecondsThenShowsWithItsPlacement() {
        // Retries are spaced 30 seconds apart: 29 seconds after the failed load the ad is still
        // not ready, and one second later it is.
        StandInAd.fill = false;
        startGame();
        assertFalse(NetBackBridge.interstitialAdReady("level"));
        settle();
        StandInAd.fill = true;
        idleFor(29);
        assertFalse(InterstitialAdManager.getInstance().interstitialAd.isReady());
        idleFor(1);
        assertTrue(InterstitialAdManager.getInstance().interstitialAd.isReady());

        assertTrue(NetBackBridge.interstitialAdReady("level"));
        // The show reports the placement passed to showInterstitialAd, pause, not the level asked
        // about for readiness.
        NetBackBridge.showInterstitialAd("pause");
        assertEquals(List.of("pause"), received("onInterstitialAdShow"));
        assertEquals(List.of("pause"), received("onInterstitialAdClose"));
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndShowsAgainWithoutADuplicate() {
        ExampleActivity host = startGame();
        NetBackBridge.showBanner(1);
        settle();
        MaxAdView banner = BannerAdManager.getInstance().adView;
        ViewGroup content = host.findViewById(android.R.id.content);
        // The banner is attached to the activity's content FrameLayout with bottom gravity, and
        // onBannerShow carries an empty argument.
        assertSame(content, banner.getParent());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(List.of(""), received("onBannerShow"));

        // Hiding sets the view to GONE. Showing again must make the same view visible without
        // adding it to content a second time, which the count below checks.
        NetBackBridge.hideBanner();
        settle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(List.of(""), received("onBannerClose"));

        NetBackBridge.showBanner(1);
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        int copies = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) == banner) copies++;
        }
        assertEquals(1, copies);
    }

    @Test
    public void clicksOnShownAdsAndTheBannerReachTheGame() throws Exception {
        // With click on, each shown ad reports a click during its show. The banner gets no click
        // from this flag, so it is clicked by hand with performClick.
        StandInAd.click = true;
        startGame();
        NetBackBridge.showRewardAD("shop");
        assertEquals(List.of("shop"), received("onRewardedVideoAdPlayClicked"));
        assertEquals(1, adEvents("click"));
        // The first click within a day also logs both the reward and the general nuser_in24h click
        // milestones under AdjustExtraEvent.
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_reward_click1"));
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_ad_click1"));

        NetBackBridge.showInterstitialAd("pause");
        assertEquals(List.of("pause"), received("onInterstitialAdClicked"));

        NetBackBridge.showBanner(1);
        settle();
        assertTrue(received("onBannerClicked").isEmpty());
        BannerAdManager.getInstance().adView.performClick();
        assertEquals(List.of(""), received("onBannerClicked"));
    }

    /**
     * TaichiTool keeps the Application it first saw; under Robolectric each test has a new one, so
     * its preferences are read and reset through the one it kept.
     */
    private static Context taichi() {
        Context context = ReflectionHelpers.getField(TaichiTool.getInstance(), "context");
        // Clears the config preferences of the kept context, so totals and counters start from
        // zero. It then stamps the first-launch key with the current time, so the windows measured
        // from it start open.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
        SharedPrefs.putLong(context, PrefKeys.timeMillisKey, System.currentTimeMillis());
        return context;
    }

    @Test
    public void displayedRevenueCountsMultiplesOnceOnlyEventsAndTiers() {
        // Logging must be on for logged to find the NetBackTaichi lines.
        Logger.getInstance().enabled = true;
        // The rewarded ad loaded during startGame carries 0.06 and the one reloaded after the
        // first show carries 1.0, so the two shows total 1.06.
        StandInAd.revenue = 0.06;
        startGame();
        Context taichi = taichi();
        // Thresholds are set after start. Each tier fires once when the total first reaches it:
        // top50 at 0.05 and top40 at 0.5, both passed by 1.06.
        RewardedApp.thresholds = "{\"top50\":0.05,\"top40\":0.5}";
        StandInAd.revenue = 1.0;
        NetBackBridge.showRewardAD("a");
        settle();
        NetBackBridge.showRewardAD("a");

        assertEquals(1.06f, SharedPrefs.getFloat(taichi, "TotalALLCache"), 1e-6);
        // 21 is floor(1.06 / 0.05): the 0.05f counter and fb_e_005_24h count each full 0.05 step.
        // fb_o_003_24h fires only once, and fb_e_100_7d counts the one full 1.00 step.
        assertEquals(21, SharedPrefs.getInt(taichi, "0.05f"));
        assertEquals(21, logged("NetBackTaichi", "eventName::fb_e_005_24h"));
        assertEquals(1, logged("NetBackTaichi", "eventName::fb_o_003_24h"));
        assertEquals(1, logged("NetBackTaichi", "eventName::fb_e_100_7d"));
        assertEquals(1, logged("NetBackTaichi", "TaichiEventName::AdLTV_OneDay_Top50Percent"));
        assertEquals(1, logged("NetBackTaichi", "TaichiEventName::AdLTV_OneDay_Top40Percent"));
    }

    @Test
    public void revenueWindowsCloseAfterADayAndAWeekAndTiersNeedThresholds() {
        Logger.getInstance().enabled = true;
        StandInAd.revenue = 1.0;
        startGame();
        Context taichi = taichi();
        // Backdating both first-launch stamps by three days closes the one-day window but keeps
        // the seven-day one. Only fb_e_100_7d fires, with no tier events, since thresholds are
        // null here, and no nuser_in24h milestones.
        SharedPrefs.putLong(taichi, PrefKeys.timeMillisKey, System.currentTimeMillis() - 3 * 24 * 3600_000L);
        SharedPrefs.putLong(app, PrefKeys.timeMillisKey, System.currentTimeMillis() - 3 * 24 * 3600_000L);
        NetBackBridge.showInterstitialAd("a");
        assertEquals(0, logged("NetBackTaichi", "eventName::fb_e_100_24h"));
        assertEquals(1, logged("NetBackTaichi", "eventName::fb_e_100_7d"));
        // The bare prefix matches any tier event, so zero means none fired.
        assertEquals(0, logged("NetBackTaichi", "TaichiEventName::"));
        assertEquals(0, logged("AdjustExtraEvent", "nuser_in24h_"));

        // At eight days the seven-day window is closed too, so the second show leaves the
        // fb_e_100_7d count at one.
        SharedPrefs.putLong(taichi, PrefKeys.timeMillisKey, System.currentTimeMillis() - 8 * 24 * 3600_000L);
        settle();
        NetBackBridge.interstitialAdReady("a");
        settle();
        NetBackBridge.showInterstitialAd("a");
        assertEquals(1, logged("NetBackTaichi", "eventName::fb_e_100_7d"));
    }

    @Test
    public void installDayMilestonesFireOnceAndCountRewardBeforeInter() {
        // The two reward_imp plus three inter_show events add up to five ad impressions, so
        // ad_imp5 fires once while reward_imp1 and ad_imp1 fire only on the first.
        startGame();
        EventTracker tracker = EventTracker.getInstance();
        tracker.logEvent("reward_imp", "a", "net");
        tracker.logEvent("reward_imp", "a", "net");
        for (int i = 0; i < 3; i++) tracker.logEvent("inter_show", "a", "net");
        tracker.logEvent("reward_click", "a", "net");
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_reward_imp1"));
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_ad_imp1"));
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_ad_imp5"));
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_reward_click1"));
        assertEquals(1, logged("AdjustExtraEvent", "eventName::nuser_in24h_ad_click1"));
        // Per-kind counters live in the app's preferences: 2 rewarded and 3 interstitial
        // impressions.
        assertEquals(2, SharedPrefs.getInt(app, "reward_imp_count"));
        assertEquals(3, SharedPrefs.getInt(app, "inter_imp_count"));

        // Past the first day clicks are no longer counted: reward_click_count stays at the 1 from
        // the earlier click.
        SharedPrefs.putLong(app, PrefKeys.timeMillisKey, System.currentTimeMillis() - 2 * 24 * 3600_000L);
        tracker.logEvent("reward_click", "a", "net");
        assertEquals(1, SharedPrefs.getInt(app, "reward_click_count"));
    }
}
