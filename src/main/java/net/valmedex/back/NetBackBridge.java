/*
 * Exposes static entry points that the game side calls to check and show rewarded and interstitial
 * ads, toggle the banner, forward analytics events, start purchases and open the store page. Each
 * method looks up a singleton manager or tracker and delegates to it. The only state held here is
 * gameInit, which turns true once the game reports it has finished initializing. The readiness
 * queries log request events before they answer, so every poll counts as a request whether or not
 * an ad is ready. The show methods write the manager's placement before showing, so the manager
 * knows which place triggered the ad.
 */
package net.valmedex.back;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.Map;

import net.dorvomex.back.ads.BannerAdManager;
import net.dorvomex.back.ads.InterstitialAdManager;
import net.dorvomex.back.ads.RewardedAdManager;
import net.dorvomex.back.analytics.EventTracker;
import net.dorvomex.back.analytics.GameAnalyticsTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.order.OrderPayManager;
import net.dorvomex.back.storage.JsonUtils;
import net.dorvomex.back.storage.Logger;

public class NetBackBridge
{
    private static final String TAG = "NetBackBridge";
    /**
     * Set only by gameInitPlugin and never cleared in this class; it is public so other code can
     * read whether the game has reported readiness.
     */
    public static boolean gameInit = false;

    // 游戏初始化完毕回调
    public static void gameInitPlugin()
    {
        // The flag is set before onGameInit runs, so anything onGameInit triggers already sees
        // gameInit as true.
        gameInit = true;
        NetBackSdk.getInstance().onGameInit();
    }

    // 激励广告是否准备好的配置
    public static boolean rewardADReady(String place)
    {
        RewardAnalytics.getInstance();
        // The request is reported to RewardAnalytics, the MAX event log and EventTracker before
        // readiness is checked, so it is counted even when the method returns false.
        RewardAnalytics.reportRewardEvent("ad_reward_request");
        Logger.getInstance().logVerbose(TAG, "rewardADReady::" + place);
        RewardedAdManager rewardedAdManager =  RewardedAdManager.getInstance();
        RewardAnalytics.getInstance().logMaxAdEvent("request", "video", rewardedAdManager.adUnitId, null);
        EventTracker.getInstance().logEvent("reward_request", place, "max");
        return rewardedAdManager.checkReady(place);
    }

    // 展示激励广告
    public static void showRewardAD(String place)
    {
        Logger.getInstance().logVerbose(TAG, "showRewardAD::" + place);
        RewardedAdManager rewardedAdManager =  RewardedAdManager.getInstance();

        // 激励广告是否准备好
        if (rewardedAdManager.checkReady(place))
        {
            RewardAnalytics.getInstance();
            RewardAnalytics.reportRewardEvent("ad_reward_imp");
            // Unlike showInterstitialAd, placement here changes only when an ad is ready.
            rewardedAdManager.placement = place;
            if (rewardedAdManager.checkReady(place))
            {
                rewardedAdManager.rewardedAd.showAd();
            }
        }

    }

    // 插页广告是否准备好
    public static boolean interstitialAdReady(String place)
    {
        Logger.getInstance().logVerbose(TAG, "interstitialAdReady::" + place);
        InterstitialAdManager interstitialAdManager =  InterstitialAdManager.getInstance();
        RewardAnalytics.getInstance().logMaxAdEvent("request", "inter", interstitialAdManager.adUnitId, null);
        EventTracker.getInstance().logEvent("inter_request", place, "max");
        return interstitialAdManager.checkReady(place);
    }

    // 展示插页广告
    public static void showInterstitialAd(String place)
    {
        Logger.getInstance().logVerbose(TAG, "showInterstitialAd::" + place);
        InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance();
        // placement is overwritten even when no ad is ready and nothing is shown.
        interstitialAdManager.placement = place;
        if (interstitialAdManager.checkReady(place))
        {
            interstitialAdManager.interstitialAd.showAd();
        }

    }

    // 显示横幅广告
    public static void showBanner(int showPlace)
    {
        BannerAdManager bannerAdManager = BannerAdManager.getInstance();
        // visible is cleared and show is called with false; the meaning of both is defined by
        // BannerAdManager, and showPlace is not passed on.
        bannerAdManager.visible = false;
        bannerAdManager.show(false);
    }

    // 隐藏横幅广告
    public static void hideBanner()
    {
        BannerAdManager.getInstance().close();

    }

    // 日志上报
    public static void logEvent(String eventName)
    {
        Logger.getInstance().logVerbose(TAG, "logEvent::" + eventName);

        RewardAnalytics.getInstance();
        // The raw event name goes both to RewardAnalytics and, as a design event, to
        // GameAnalyticsTracker.
        RewardAnalytics.reportRewardEvent(eventName);
        GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);

    }

    // 用户行为事件
    public static void logEventStatus(String type, String name)
    {
        Logger.getInstance().logVerbose(TAG, "logEventStatus::" + type + "::" + name);
        RewardAnalytics.getInstance();
        // RewardAnalytics always receives the pair. GameAnalytics receives it directly only when
        // its tracker is initialized and both parts are non-empty, since TextUtils.isEmpty is true
        // for null or "".
        RewardAnalytics.trackDesignEvent(type, name);
        // GameAnalytics
        GameAnalyticsTracker gameAnalyticsTracker = GameAnalyticsTracker.getInstance();
        if (gameAnalyticsTracker.initialized)
        {
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(name))
            {
                // Type and name are joined with a colon; for example, type "level" and name
                // "start" become "level:start".
                GameAnalytics.addDesignEvent(type + ":" + name);
                Logger.getInstance().logDebug("NetBackGAEvent", type + "::" + name);
            }
        }
    }

    // 用户自定义事件+自定义属性
    public static void logEventNormal(String eventName, String params)
    {
        Logger.getInstance().logVerbose(TAG, "logEventNormal::" + eventName + "::" + params);
        // Events named engine_info are dropped before any parsing.
        if (!"engine_info".equals(eventName))
        {
            try
            {
                // 转Map
                Map map = JsonUtils.fromJsonMap(params);

                // shared analytics
                RewardAnalytics.getInstance().trackEventWithParams(eventName, map);

                // GameAnalytics
                GameAnalyticsTracker.getInstance().trackEvent(eventName, map);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // 内购
    public static void doPay(String productID)
    {
        Log.v(TAG, "doPay::" + productID);
        OrderPayManager.getInstance().startPay(productID);
    }

    // 订阅
    public static void doSub(String productID)
    {
        Log.v(TAG, "doSub::" + productID);
        OrderPayManager.getInstance().doSub(productID);
    }

    // 支付完成回调
    public static void purchaseComplete(String orderID)
    {
        Log.v(TAG, "purchaseComplete::" + orderID);
        OrderPayManager.getInstance().completePurchase(orderID);

    }

    // 支付拉取
    public static void queryIncomplete()
    {
        Log.v(TAG, "queryIncomplete");

        OrderPayManager.getInstance().doCheck();
    }

    // 订阅是否可用
    public static boolean getSubsAvailable()
    {
        return OrderPayManager.getInstance().subsAvailable();
    }

    /**
     * This overload asks about one product, while the no-argument form asks about subscriptions in
     * general.
     */
    public static boolean getSubsAvailable(String productID)
    {
        return OrderPayManager.getInstance().subsAvailable(productID);
    }

    // 跳转商店
    public static void toStore()
    {
        Logger.getInstance().logVerbose(TAG, "toStore");
        NetBackSdk api = NetBackSdk.getInstance();
        try
        {
            Uri uri = Uri.parse("market://details?id=" + api.activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the store app's package sends the intent straight there. If that app is
            // missing, startActivity throws ActivityNotFoundException, which the catch swallows.
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            api.activity.startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void showADDebug()
    {
        NetBackSdk api = NetBackSdk.getInstance();
        // The mediation debugger opens only after the AppLovin SDK reports it is initialized;
        // before that, the call does nothing.
        if (AppLovinSdk.getInstance(api.activity).isInitialized())
        {
            AppLovinSdk.getInstance( api.activity ).showMediationDebugger();
        }
    }

    // 日志上报
    public static void setLogDebug(boolean logDebug)
    {
        Logger.getInstance().logVerbose(TAG, "setLogDebug");
    }

    // 日志上报
    public static void reportError(String logError)
    {
        Logger.getInstance().logVerbose(TAG, "reportError::" + logError);
    }

    // 日志上报
    public static void gameLog(String logString)
    {
        // The game's text is written unchanged under the bridge tag.
        Logger.getInstance().logVerbose(TAG, logString);
    }
}
