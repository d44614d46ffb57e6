/*
 * Starts the analytics libraries and reports device identifiers to the game script. The
 * constructor restores the saved logging switch. The Firebase, Sensors Data and Adjust setup
 * methods each start one library. Two sources feed sendDeviceIds through shared preferences. The
 * GAID poller stores the advertising ID, and the Adjust attribution handler stores the Adjust
 * device ID. Each then sends both values, so whichever finishes second sends the fuller set.
 */
package net.valmedex.back;

import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorvomex.back.analytics.RewardAnalytics;
import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.JsonUtils;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsInitializer {

    private static final String logTag = "NetBackAPPTools";

    /**
     * The application context, used for preferences, the content resolver and starting each
     * library.
     */
    final RewardedApp app;
    /**
     * Counts failed GAID lookups. It is read and written only on the poller's single thread. It
     * resets to 0 on success, and polling stops when it reaches 5.
     */
    private int failureCount = 0;

    public AnalyticsInitializer(RewardedApp app) {
        this.app = app;
        // Applies the switch that NetBackSdk.fetchGameConfig saved, so logging keeps its last
        // remote setting from startup until the remote config is fetched again.
        final boolean enabled = SharedPrefs.getBoolean(app, PrefKeys.logEnableKey);
        Logger.getInstance().enabled = enabled;
    }

    /**
     * Looks the class up by name first, so FirebaseApp is initialized only when it is on the
     * classpath. A missing class just leaves the flag false.
     */
    private void initFirebase() {
        boolean exist = false;
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            exist = true;
        } catch (ClassNotFoundException e) {
            // Firebase is not bundled
        }
        if (exist) {
            FirebaseApp.initializeApp(this.app);
        }
    }

    /**
     * Returns without starting Sensors Data when the project base URL is null or empty. Otherwise
     * events go to baseUrl + "/game", with only app start, app end and crashes tracked
     * automatically.
     */
    private void initSensorsData(@NonNull final ConfigurationModel.ProjectModel configModel) {
        final String baseUrl = configModel.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) return;
        SAConfigOptions saConfigOptions = new SAConfigOptions(baseUrl + "/game");
        saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_END | SensorsAnalyticsAutoTrackEventType.APP_START);
        saConfigOptions.enableTrackAppCrash();
        saConfigOptions.enableLog(true);
        saConfigOptions.setFlushBulkSize(configModel.getFlushBulkSize());
        // The config value is taken as seconds and turned into milliseconds. For example, 15
        // becomes 15000.
        saConfigOptions.setFlushInterval(configModel.getFlushInterval() * 1000);
        saConfigOptions.enableGzip(configModel.isGzipData());
        SensorsDataAPI.startWithConfigOptions(this.app, saConfigOptions);
    }

    /**
     * Runs a lookup at once and then every 20 seconds on its own single-thread scheduler. On
     * success it sets $gaid as a Sensors Data super property, tracks "AppInstall", stores the GAID
     * and sends the device IDs with the stored Adjust ID, then stops. On failure it tracks a plain
     * install event. With five straight failures at 0, 20, 40, 60 and 80 seconds, it reports
     * "gaid_error" after the fifth and stops. Under the scheduler's rules, an exception not caught
     * here cancels all later runs.
     */
    public final void startGaidPolling() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(() -> {
            try {
                String googleAdvertisementID = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
                Logger.getInstance().logError(logTag, "googleAdvertisementID::" + googleAdvertisementID);
                JSONObject properties = new JSONObject();
                properties.put("$gaid", googleAdvertisementID);
                SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
                SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", properties);
                SharedPrefs.putString(app, PrefKeys.googleAdvertisementKey, googleAdvertisementID);
                String adjustAdid = SharedPrefs.getString(app, PrefKeys.adjustAdidKey, "");
                sendDeviceIds(googleAdvertisementID, adjustAdid);
                failureCount = 0;
                // Shutting down from inside the task stops any further scheduled runs.
                executorService.shutdown();
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | JSONException e) {
                SensorsDataAPI.sharedInstance().trackAppInstall();
                failureCount++;
                // Equality matters: the error event is sent exactly once, on the fifth failure, in
                // the same run that stops the scheduler.
                if (failureCount == 5) {
                    final Map<String, Object> map = new HashMap<>();
                    map.put("localizedMessage", e.getLocalizedMessage());
                    map.put("message", e.getMessage());
                    RewardAnalytics.getInstance().trackEventWithParams("gaid_error", map);
                    executorService.shutdown();
                }
                e.printStackTrace();
            }
        }, 0, 20, TimeUnit.SECONDS);
    }

    /**
     * Puts the Adjust ID under "adid", the GAID under "idfa" and the Android ID under "idfv",
     * skipping each one that is null or empty. It sends "sdkIDs" only if at least one key was
     * added. It throws JSONException from put.
     */
    final void sendDeviceIds(final String googleAdvertisementID, final String adjustAdid) throws JSONException {
        String idfv = Settings.Secure.getString(this.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject ids = new JSONObject();
        if (!TextUtils.isEmpty(adjustAdid)) {
            ids.put("adid", adjustAdid);
        }
        if (!TextUtils.isEmpty(googleAdvertisementID)) {
            ids.put("idfa", googleAdvertisementID);
        }
        if (!TextUtils.isEmpty(idfv)) {
            ids.put("idfv", idfv);
        }
        if (ids.length() != 0) {
            ScriptBridge.getInstance().sendCallback("sdkIDs", ids.toString());
        }
    }

    /**
     * Starts Adjust in the production environment with cost data requested, so attributions carry
     * cost fields. Every attribution change is routed to checkAdjustAttribution.
     */
    private void initAdjust(String adjustToken) {
        Logger.getInstance().logError(logTag, "initAdjust::" + adjustToken);
        AdjustConfig config = new AdjustConfig(this.app, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setNeedsCost(true);
        config.setLogLevel(LogLevel.WARN);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                checkAdjustAttribution(adjustAttribution);
            }
        });
        Adjust.onCreate(config);
    }

    /**
     * Handles an attribution from Adjust's listener: registers the media source and reports the
     * attribution to the game.
     */
    final void checkAdjustAttribution(AdjustAttribution adjustAttribution) {
        // A null attribution only tells the game "onStuffTurnChanged" with "false". Nothing is
        // stored or tracked.
        if (adjustAttribution == null) {
            ScriptBridge.getInstance().sendCallback("onStuffTurnChanged", "false");
        } else {
            // String concatenation turns a NaN cost into "NaN", which is replaced by 0.0 before
            // logging, mapping and the ad_cost string. A null cost gives "null" and is left as is.
            if ("NaN".equals("" + adjustAttribution.costAmount))
                adjustAttribution.costAmount = 0.0;
            Logger.getInstance().logDebug(logTag, adjustAttribution.toString());
            // Without a network name the handler stops after logging. No media source, event,
            // callback or ID update is sent.
            if (adjustAttribution.network == null) return;
            try {
                JSONObject jsonObject = new JSONObject();
                // Any network containing "organic" in any case, such as "Organic", is reduced to
                // "organic". Other names are kept verbatim.
                if (adjustAttribution.network.toLowerCase().contains("organic")) {
                    jsonObject.put("$media_source", "organic");
                } else {
                    jsonObject.put("$media_source", adjustAttribution.network);
                }
                // Storing the Adjust ID lets the GAID poller include it when it later succeeds.
                SharedPrefs.putString(app, PrefKeys.adjustAdidKey, Adjust.getAdid());
                SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);
                final String json = JsonUtils.toJson(adjustAttribution);
                Logger.getInstance().logDebug(logTag, json);
                // The attribution goes through JSON into a map, so every serialized field becomes
                // a parameter of the "adjust" event.
                Map<String, Object> map = JsonUtils.fromJsonMap(json);
                RewardAnalytics.getInstance().trackEventWithParams("adjust", map);
                JSONObject result = new JSONObject();
                result.put("channel", adjustAttribution.network);
                result.put("campaign_name", adjustAttribution.campaign);
                result.put("adgroup_name", adjustAttribution.adgroup);
                result.put("creative_name", adjustAttribution.creative);
                result.put("ad_cost", "" + adjustAttribution.costAmount);
                result.put("ad_cost_currency", adjustAttribution.costCurrency);
                ScriptBridge.getInstance().sendCallback("eventCallback", result.toString());
                // Resends the IDs with the stored GAID. That GAID is empty if polling has not
                // succeeded yet, in which case "idfa" is skipped.
                String gaid = SharedPrefs.getString(app, PrefKeys.googleAdvertisementKey, "");
                String adid = Adjust.getAdid();
                sendDeviceIds(gaid, adid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
