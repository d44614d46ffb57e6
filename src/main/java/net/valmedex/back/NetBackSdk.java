/*
 * Lazily created singleton that binds the SDK to the host activity. init stores the activity,
 * starts AppLovin MAX when a Max config exists, and enables Facebook. The MAX callback then sets
 * up rewarded, interstitial and banner units. onGameInit loads the project config, sets up order
 * payments and GameAnalytics, and records the base URL. It fetches the remote game config in the
 * background and reports init success or failure and the first device IDs through ScriptBridge.
 * Every method uses the activity field, so init must run first.
 */
package net.valmedex.back;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.FacebookSdk;
import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorvomex.back.ads.BannerAdListener;
import net.dorvomex.back.ads.BannerAdManager;
import net.dorvomex.back.ads.BannerRevenueListener;
import net.dorvomex.back.ads.InterstitialAdListener;
import net.dorvomex.back.ads.InterstitialAdManager;
import net.dorvomex.back.ads.InterstitialRevenueListener;
import net.dorvomex.back.ads.RewardedAdListener;
import net.dorvomex.back.ads.RewardedAdManager;
import net.dorvomex.back.ads.RewardedRevenueListener;
import net.dorvomex.back.analytics.GameAnalyticsTracker;
import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.order.OrderPayManager;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONObject;

public class NetBackSdk {

    private static final String logTag = "NetBackSDK";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NetBackSdk instance;
    /**
     * Set only by init, and null before that. Every other method dereferences it.
     */
    Activity activity;

    /**
     * Empty until onGameInit copies the project base URL, which loadGamePage builds its request
     * on.
     */
    public String baseUrl = "";

    private NetBackSdk() {
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both passed the outer check from creating two instances.
     */
    public static NetBackSdk getInstance() {
        if (instance == null) {
            synchronized (NetBackSdk.class) {
                if (instance == null) {
                    instance = new NetBackSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Starts MAX only when both the config and its Max model are non-null. Facebook setup runs in
     * every case.
     */
    public final void init(Activity activity) {
        Log.e(logTag, "sdk_init::" + BuildConfig.sdkVersion);
        this.activity = activity;
        ConfigurationModel config = ConfigurationModel.getConfig();
        if (config != null) {
            ConfigurationModel.MaxConfigModel maxModel = config.getMaxModel();
            if (maxModel != null) {
                AppLovinSdk.getInstance(this.activity).setMediationProvider("max");
                // Ad units are set up only in this callback, after AppLovin reports that it is
                // initialized.
                AppLovinSdk.initializeSdk(activity, configuration -> onMaxSdkInitialized(maxModel, configuration));
            }
        }

        initFacebook();
    }

    /**
     * Probes for the Facebook class first. It then turns on automatic app event logging and
     * advertiser ID collection and logs the initialized state. Exceptions from the getters are
     * printed, not thrown.
     */
    private static void initFacebook() {
        boolean exist = false;
        try {
            Class.forName("com.facebook.FacebookSdk");
            exist = true;
        } catch (Exception e) {
            // Facebook SDK is not bundled
        }
        if (exist) {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            try {
                final boolean initialized = FacebookSdk.isInitialized();
                final String applicationId = FacebookSdk.getApplicationId();
                final String clientToken = FacebookSdk.getClientToken();

                Logger.getInstance().logError(logTag, "fb init success::" + initialized + "::" + applicationId + "::" + clientToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing config or project sends "onPluginInitFailed" and returns before any setup. Any
     * exception later in the method is printed and swallowed, so the steps after it are skipped
     * without a failure callback.
     */
    public final void onGameInit() {
        Logger.getInstance().logError(logTag, "gameInitSuccess");
        try {
            ConfigurationModel configModel = ConfigurationModel.load(this.activity);
            if (configModel == null) {
                ScriptBridge.getInstance().sendCallback("onPluginInitFailed", "configuration is not found");
                return;
            }
            ConfigurationModel.ProjectModel project = configModel.getProject();
            if (project == null) {
                ScriptBridge.getInstance().sendCallback("onPluginInitFailed", "configuration is not found");
                return;
            }
            OrderPayManager.getInstance().initOrderPayManager(this.activity);
            // GameAnalytics: initial SDK
            GameAnalyticsTracker gameAnalyticsTracker = GameAnalyticsTracker.getInstance();
            String gaKey = project.getGaKey();
            String gaSecret = project.getGaSecret();
            // GameAnalytics starts only when both key and secret are non-empty. The tracker's
            // initialized flag is set only after initialize returns.
            if (!TextUtils.isEmpty(gaKey) && !TextUtils.isEmpty(gaSecret)) {
                GameAnalytics.setEnabledVerboseLog(true);
                GameAnalytics.setEnabledInfoLog(true);
                // The currency and item-type lists are configured before initialize, as
                // GameAnalytics requires for configuration calls.
                GameAnalytics.configureAvailableResourceCurrencies("coin", "adTicket", "hero");
                GameAnalytics.configureAvailableResourceItemTypes("IAP", "gameOutput", "adReward", "eventReward",
                        "continuity");
                GameAnalytics.configureAutoDetectAppVersion(true);
                GameAnalytics.initialize(this.activity, gaKey, gaSecret);
                gameAnalyticsTracker.initialized = true;
            }
            // Save baseUrl
            baseUrl = project.getBaseUrl();
            // baseUrl is assigned before this point so loadGamePage sees it. The fetch runs on
            // TaskExecutor's executor because it does blocking network I/O, which Android refuses
            // on the main thread.
            TaskExecutor.getInstance().executor.execute(this::loadGamePage);
            String packageName = this.activity.getPackageName();
            try {
                // The app's version name is the payload of "onPluginInitSuccess". If the package
                // lookup fails, no success callback is sent, but the IDs below are still sent.
                String versionName = this.activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
                ScriptBridge.getInstance().sendCallback("onPluginInitSuccess", versionName);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
            }
            // Plugin send deviceId
            String googleAdvertisementID = SharedPrefs.getString(this.activity, PrefKeys.googleAdvertisementKey, "");
            // The GAID stays empty until polling has stored one, so this first "sdkIDs" may lack
            // idfa. sendDeviceIds sends the ids again later.
            String idfv = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Adjust may have no ID yet, giving null or empty. Empty values are skipped, using the
            // same keys as AnalyticsInitializer.sendDeviceIds.
            String adid = Adjust.getAdid();
            JSONObject ids = new JSONObject();
            if (!TextUtils.isEmpty(googleAdvertisementID)) {
                ids.put("idfa", googleAdvertisementID);
            }
            if (!TextUtils.isEmpty(idfv)) {
                ids.put("idfv", idfv);
            }
            if (!TextUtils.isEmpty(adid)) {
                ids.put("adid", adid);
            }
            if (ids.length() != 0) {
                ScriptBridge.getInstance().sendCallback("sdkIDs", ids.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For base URL B the request goes to B + "/gamec?gaid=" + the stored GAID + "&package=" + the
     * package name. With no GAID stored yet, the gaid parameter is empty.
     */
    private void loadGamePage() {
        String googleAdvertisement = SharedPrefs.getString(this.activity, PrefKeys.googleAdvertisementKey, "");
        String gameConfigUrl = this.getBaseUrl() + "/gamec?" + "gaid=" + googleAdvertisement + "&package=" + this.activity.getPackageName();
        this.fetchGameConfig(gameConfigUrl);
    }

    /**
     * Uses the same guards and callback as the MAX branch in init. It does nothing when the config
     * or its Max model is null.
     */
    private void initMaxSdk() {
        ConfigurationModel config = ConfigurationModel.getConfig();
        if (config == null) return;
        ConfigurationModel.MaxConfigModel maxModel = config.getMaxModel();
        if (maxModel == null) return;
        AppLovinSdk.getInstance(this.activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity, configuration -> onMaxSdkInitialized(maxModel, configuration));
    }

    /**
     * Opens the mediation debugger when the Max config's debug flag is set, then sets up the
     * video, interstitial and banner units in that order.
     */
    private void onMaxSdkInitialized(ConfigurationModel.MaxConfigModel maxConfig, final AppLovinSdkConfiguration configuration) {
        if (maxConfig.isDebug()) {
            AppLovinSdk.getInstance(this.activity).showMediationDebugger();
        }
        Logger.getInstance().logDebug(logTag, "AppLovin SDK is initialized, start loading ads");
        initVideo(maxConfig);
        initInterstitial(maxConfig);
        initBanner(maxConfig);
    }

    /**
     * Skipped when the video unit ID is null or empty. Otherwise it stores the ID on the
     * RewardedAdManager singleton and takes the shared MaxRewardedAd for that ID. It then attaches
     * the listener, loads the first ad, schedules a retry and logs a "request" event. The revenue
     * listener is attached last.
     */
    private void initVideo(ConfigurationModel.MaxConfigModel configModel) {
        final String videoAdUnitId = configModel.getVideo();
        if (videoAdUnitId != null && !videoAdUnitId.isEmpty()) {
            RewardedAdManager rewardedAdManager = RewardedAdManager.getInstance();
            rewardedAdManager.adUnitId = videoAdUnitId;
            if (TextUtils.isEmpty(rewardedAdManager.adUnitId)) {
                Logger.getInstance().logError("NetBackRewardedAd", "unit is is empty");
            } else {
                rewardedAdManager.rewardedAd = MaxRewardedAd.getInstance(rewardedAdManager.adUnitId, this.activity);
                rewardedAdManager.rewardedAd.setListener(new RewardedAdListener(rewardedAdManager));
                rewardedAdManager.rewardedAd.loadAd();
                rewardedAdManager.scheduleRetry();
                RewardAnalytics.getInstance().logMaxAdEvent("request", "video", rewardedAdManager.adUnitId, null);
            }
            rewardedAdManager.rewardedAd.setRevenueListener(new RewardedRevenueListener(rewardedAdManager));
        }
    }

    /**
     * Works like initVideo, but creates a new MaxInterstitialAd and schedules no retry.
     */
    private void initInterstitial(ConfigurationModel.MaxConfigModel configModel) {
        final String interAdUnitId = configModel.getInter();
        if (interAdUnitId != null && !interAdUnitId.isEmpty()) {
            InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance();
            interstitialAdManager.adUnitId = interAdUnitId;
            if (TextUtils.isEmpty(interstitialAdManager.adUnitId)) {
                Logger.getInstance().logError("NetBackInterAd", "unit is is empty");
            } else {
                interstitialAdManager.interstitialAd = new MaxInterstitialAd(interstitialAdManager.adUnitId, this.activity);
                interstitialAdManager.interstitialAd.setListener(new InterstitialAdListener(interstitialAdManager));
                interstitialAdManager.interstitialAd.loadAd();
                RewardAnalytics.getInstance().logMaxAdEvent("request", "inter", interstitialAdManager.adUnitId, null);
            }
            interstitialAdManager.interstitialAd.setRevenueListener(new InterstitialRevenueListener(interstitialAdManager));
        }
    }

    /**
     * The banner manager gets the activity and the activity's content root view as its container,
     * plus the ad's pixel size. Width is the full screen width. Height is 90 dp on tablets and 50
     * dp otherwise, so 50 dp on a density-3 phone is about 150 px.
     */
    private void initBanner(ConfigurationModel.MaxConfigModel configModel) {
        final String bannerAdUnitId = configModel.getBanner();
        if (bannerAdUnitId != null && !bannerAdUnitId.isEmpty()) {
            BannerAdManager bannerAdManager = BannerAdManager.getInstance();
            bannerAdManager.adUnitId = bannerAdUnitId;
            ViewGroup contentView = this.activity.findViewById(android.R.id.content);
            bannerAdManager.activity = this.activity;
            bannerAdManager.container = contentView;
            if (TextUtils.isEmpty(bannerAdManager.adUnitId)) {
                Logger.getInstance().logError("NetBackBannerAd", "unit is is empty");
            } else {
                // Clears any earlier failure flag before a new load starts.
                bannerAdManager.loadFailed = false;
                bannerAdManager.adView = new MaxAdView(bannerAdManager.adUnitId, bannerAdManager.activity);
                bannerAdManager.adView.setListener(new BannerAdListener(bannerAdManager));
                bannerAdManager.adView.loadAd();
            }
            bannerAdManager.adView.setRevenueListener(new BannerRevenueListener(bannerAdManager));
            bannerAdManager.adWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
            bannerAdManager.adHeight = AppLovinSdkUtils.dpToPx(this.activity, AppLovinSdkUtils.isTablet(this.activity) ? 90 : 50);
        }
    }

    /**
     * Opens the market details page for this app's own package, limited to the com.android.vending
     * package so no chooser appears. Any exception, such as the app being absent, is printed and
     * ignored.
     */
    private void openStorePage() {
        try {
            // Get a market URI for the given app's package name.
            final String appPackageName = activity.getPackageName(); // Get current app package name.
            final String url = "market://details?id=" + appPackageName;
            final Uri marketUri = Uri.parse(url);
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.setPackage("com.android.vending");
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start it.
            activity.startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMediationDebugger() {
        // Sure SDK is initialized before showing the mediation debugger.
        if (AppLovinSdk.getInstance(this.activity).isInitialized()) {
            AppLovinSdk.getInstance(this.activity).showMediationDebugger();
        }
    }

    private String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns true while the current time is at most the time saved under PrefKeys.timeMillisKey
     * plus one day (86,400,000 ms). For example, a saved 1,000 gives a threshold of 86,401,000.
     */
    public final boolean isWithinDayOfInstall() {
        long savedTimeMillis = SharedPrefs.getLong(this.activity, PrefKeys.timeMillisKey);
        final long timeThreshold = savedTimeMillis + AlarmManager.INTERVAL_DAY;
        long currentTimeMillis = System.currentTimeMillis();
        return currentTimeMillis <= timeThreshold;
    }

    /**
     * Blocking GET with a 30-second read timeout. The body is read line by line and joined without
     * separators. An HTTP error status makes getInputStream throw, which the catch prints. The log
     * switch changes only for status 200 with a body code of 0. The reader is closed in every
     * case.
     */
    private void fetchGameConfig(final String configUrl) {
        Logger.getInstance().logError(logTag, "getGameConfig::" + configUrl);
        BufferedReader reader = null;
        try {
            URL url = new URL(configUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                JSONObject resultJsonObject = new JSONObject(result);
                // optInt returns 0 when "code" is missing or not a number, so such bodies are
                // treated like code 0.
                int codeInt = resultJsonObject.optInt("code");
                if (codeInt == 0) {
                    JSONObject dataJsonObject = resultJsonObject.optJSONObject("data");
                    // A missing "data" object returns early. The finally block still closes the
                    // reader, but the raw body is not logged.
                    if (dataJsonObject == null) return;
                    String logStr = dataJsonObject.optString("log");
                    // Only the exact value "open" enables logging. A missing "log" gives an empty
                    // string and disables it.
                    boolean enabled = logStr.equals("open");
                    // Persisted so the AnalyticsInitializer constructor can restore the switch on
                    // the next start.
                    SharedPrefs.putBoolean(this.activity, PrefKeys.logEnableKey, enabled);
                    if (enabled) {
                        Logger.getInstance().enabled = true;
                        SensorsDataAPI.sharedInstance().enableLog(true);
                        Logger.getInstance().logError(logTag, "getGameConfig::" + BuildConfig.sdkVersion);
                    } else {
                        Logger.getInstance().enabled = false;
                        SensorsDataAPI.sharedInstance().enableLog(false);
                    }
                }
            }
            Logger.getInstance().logError(logTag, result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
}
