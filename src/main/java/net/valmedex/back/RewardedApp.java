/*
 * Sets up analytics SDKs when the process starts. It installs MultiDex, initializes Firebase if
 * its classes are packaged, and records a first-launch timestamp. It then reads a configuration
 * model to start SensorsData, GAID polling and Adjust. The static application field is the context
 * that TaichiTool captures when its class loads, so TaichiTool must not be touched before onCreate
 * assigns it. A null model or project ends setup early, so the later SDKs stay unstarted.
 */
package net.valmedex.back;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.google.firebase.FirebaseApp;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.IOException;

import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

public class RewardedApp extends Application
{
    public static String ENGINE;
    /**
     * TaichiTool.reportThreshold reads this as a JSON object of top50 to top10 values; while it is
     * null or empty, no threshold events fire.
     */
    public static String thresholds;
    public RewardedApp(){}

    public static Application application;

    // MultiDex is installed for pre-Lollipop devices, where secondary dex files must be loaded
    // before their classes are used, so before onCreate.
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // 应用程序启动
    @Override
    public void onCreate()
    {
        super.onCreate();

        AnalyticsInitializer initializer = new AnalyticsInitializer(this);

        // Probing with Class.forName means FirebaseApp is used only when its class exists, so a
        // build without Firebase still starts.
        boolean containsFirebase;
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            containsFirebase = true;
        } catch(java.lang.ClassNotFoundException e) {
            containsFirebase = false;
        }
        if (containsFirebase) {
            FirebaseApp.initializeApp(initializer.app);
        }

        application = this;

        // A stored 0 counts as unset. The first launch time is written once and then kept, and
        // TaichiTool measures its 24-hour and 7-day windows from it.
        if (SharedPrefs.getLong(this, PrefKeys.timeMillisKey) == 0) {
            SharedPrefs.putLong(this, PrefKeys.timeMillisKey, System.currentTimeMillis());
        }

        try
        {
            ConfigurationModel model = ConfigurationModel.load(this);
            // Either early return skips SensorsData, GAID polling and Adjust together.
            if (model == null) return;
            ConfigurationModel.ProjectModel projectModel = model.getProject();
            if (projectModel == null) return;
            String baseUrl = projectModel.getBaseUrl();
            if (!TextUtils.isEmpty(baseUrl))
            {
                // Events go to the configured base URL with "/game" appended. Only app start, app
                // end and crash events are auto-tracked.
                SAConfigOptions configOptions = new SAConfigOptions(baseUrl + "/game");
                configOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_END | SensorsAnalyticsAutoTrackEventType.APP_START);
                configOptions.enableTrackAppCrash();
                configOptions.enableLog(true);
                configOptions.setFlushBulkSize(projectModel.getFlushBulkSize());
                // The configured interval is multiplied by 1000 to give milliseconds; for example,
                // 15 becomes 15000.
                configOptions.setFlushInterval(projectModel.getFlushInterval() * 1000);
                configOptions.enableGzip(projectModel.isGzipData());

                SensorsDataAPI.startWithConfigOptions(initializer.app, configOptions);
            }

            // GAID polling starts whenever a project model exists, even if no base URL was
            // configured.
            initializer.startGaidPolling();

            String adjustToken = projectModel.getAdjustToken();
            if (!TextUtils.isEmpty(adjustToken)) {
                // 初始化 Adjust
                Logger.getInstance().logError("NetBackAPPTools", "initAdjust::"+ adjustToken);
                AdjustConfig adjustConfig = new AdjustConfig(initializer.app, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
                // setNeedsCost asks Adjust to include cost data in attribution, which the listener
                // below passes to initializer.checkAdjustAttribution.
                adjustConfig.setNeedsCost(true);
                adjustConfig.setLogLevel(LogLevel.WARN);
                adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                    @Override
                    public void onAttributionChanged(AdjustAttribution attribution) {

                        initializer.checkAdjustAttribution(attribution);
                    }
                });
                Adjust.onCreate(adjustConfig);
                // The lifecycle callbacks are registered only when Adjust was started, so
                // Adjust.onResume and onPause never run without a config.
                registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Forwards activity resume and pause to Adjust so it can track sessions; the other lifecycle
     * callbacks do nothing.
     */
    static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public final void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
        {
        }

        @Override
        public final void onActivityDestroyed(@NonNull Activity activity)
        {

        }

        @Override
        public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
        {

        }

        @Override
        public final void onActivityStarted(@NonNull Activity activity)
        {

        }

        @Override
        public final void onActivityStopped(@NonNull Activity activity)
        {

        }
    }
}
