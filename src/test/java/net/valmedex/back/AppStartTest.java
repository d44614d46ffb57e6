/*
 * Tests start-up: what RewardedApp.onCreate stores and starts, what the service's init starts, and
 * what gameInitPlugin reports and how it applies the server's log switch. It also covers the
 * failure when the configuration lacks its project section, escaping in Cocos callback scripts,
 * the store link, the log gate and the refresh on resume.
 */
package net.valmedex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dorvomex.back.model.ConfigurationModel;
import net.dorvomex.back.storage.Logger;
import net.dorvomex.back.storage.SharedPrefs;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AppStartTest extends GameHost {

    @Test
    public void appStartStoresFirstLaunchLoadsConfigAndStartsAnalytics() {
        // GameHost already ran onCreate, so the first-launch stamp exists; a second onCreate must
        // keep it rather than overwrite it.
        long firstLaunch = SharedPrefs.getLong(app, PrefKeys.timeMillisKey);
        assertTrue(firstLaunch > 0);
        app.onCreate();
        assertEquals(firstLaunch, SharedPrefs.getLong(app, PrefKeys.timeMillisKey));
        assertEquals("http://127.0.0.1:18089", ConfigurationModel.getConfig().getProject().getBaseUrl());
        // Android's Application keeps registered lifecycle callbacks in this private list, which
        // is read to find the Adjust callbacks.
        List<Application.ActivityLifecycleCallbacks> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().anyMatch(c -> c instanceof RewardedApp.AdjustLifecycleCallbacks));
        assertEquals(ConfigurationModel.getConfig().getProject().getAdjustToken(), adjustConfig().appToken);
        // GAID lookup fails under Robolectric, so the install is recorded without it, at baseUrl + /game.
        await("the install record", () -> !serverEvents("$AppInstall").isEmpty());
    }

    @Test
    public void serviceInitStartsAppLovinAndFacebook() {
        startGame();
        assertTrue(AppLovinSdk.getInstance(app).isInitialized());
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void gameInitSendsVersionAndIdsAndAppliesTheServerLogSwitch() throws Exception {
        // Logging starts off, so seeing it on proves that the server's open switch, set by
        // GameHost, was applied and saved.
        Logger.getInstance().enabled = false;
        startGame();
        assertEquals(List.of("1.0.0"), received("onPluginInitSuccess"));
        // idfv carries the Android ID that GameHost wrote into secure settings.
        assertEquals("a1b2c3d4e5f60718", new JSONObject(received("sdkIDs").get(0)).getString("idfv"));
        assertTrue(SharedPrefs.getBoolean(app, PrefKeys.logEnableKey));
        assertTrue(Logger.getInstance().enabled);

        // With the server switched to close, running game init again turns logging off both in
        // preferences and in the Logger.
        GameServer.log = "close";
        NetBackBridge.gameInitPlugin();
        settle();
        assertFalse(SharedPrefs.getBoolean(app, PrefKeys.logEnableKey));
        assertFalse(Logger.getInstance().enabled);
    }

    /** A host whose assets hold only the given configuration. */
    public static class OtherConfigActivity extends Activity {
        /**
         * When set, replaces the activity's resources, so asset lookups made through this host
         * read the temporary APK.
         */
        Resources resources;

        @Override
        public Resources getResources() {
            return resources != null ? resources : super.getResources();
        }
    }

    @Test
    public void gameInitWithoutProjectSectionFails() throws Exception {
        // Builds a one-entry APK whose configuration.json has an applovin section but no project
        // section.
        File apk = File.createTempFile("config", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/configuration.json"));
            zip.write("{\"applovin\":{\"video\":\"v\"}}".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        // addAssetPath is not public, so it is called by reflection; the new AssetManager then
        // serves only this APK.
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        OtherConfigActivity host = Robolectric.buildActivity(OtherConfigActivity.class).setup().get();
        Resources own = host.getResources();
        host.resources = new Resources(assets, own.getDisplayMetrics(), own.getConfiguration());
        NetBackSdk.getInstance().init(host);
        NetBackBridge.gameInitPlugin();
        // The missing project section surfaces as configuration is not found, and no success
        // callback follows.
        assertEquals(List.of("configuration is not found"), received("onPluginInitFailed"));
        assertTrue(received("onPluginInitSuccess").isEmpty());
    }

    @Test
    public void cocosCallbacksKeepLineBreaksInsideTheScriptString() {
        startGame();
        // CR, LF and quotes are escaped, so the script handed to Cocos keeps the message as one
        // string literal.
        ScriptBridge.sendCallback("paidError", "line one\r\nline \"two\"");
        assertEquals("cc.SDKCallbackManager.paidError(\"line one\\r\\nline \\\"two\\\"\")",
                Cocos2dxJavascriptJavaBridge.scripts.get(Cocos2dxJavascriptJavaBridge.scripts.size() - 1));
    }

    @Test
    public void toStoreOpensThePlayStorePage() {
        Activity host = startGame();
        NetBackBridge.toStore();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The market URI is built from the package name, and the intent is limited to the Play
        // Store package.
        assertEquals("market://details?id=net.dorvomex.back", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void logCallsWriteOnlyWhileLoggingIsOn() {
        // With the Logger off, setLogDebug does not switch it on, and nothing is written under
        // NetBackBridge.
        Logger.getInstance().enabled = false;
        NetBackBridge.setLogDebug(true);
        NetBackBridge.reportError("boom");
        NetBackBridge.gameLog("hello");
        assertEquals(0, logged("NetBackBridge", ""));

        // With the stored flag on and a new AnalyticsInitializer built after it, each call below
        // writes one line.
        SharedPrefs.putBoolean(app, PrefKeys.logEnableKey, true);
        new AnalyticsInitializer(app);
        NetBackBridge.setLogDebug(true);
        NetBackBridge.reportError("boom");
        NetBackBridge.gameLog("hello");
        assertEquals(1, logged("NetBackBridge", "setLogDebug"));
        assertEquals(1, logged("NetBackBridge", "reportError::boom"));
        assertEquals(1, logged("NetBackBridge", "hello"));
    }

    @Test
    public void serviceResumeRefreshesTheSubscriptionState() {
        startGame();
        UnityPlayer.messages.clear();
        // Pausing and resuming the started activity runs SDKService.onResume, which must send one
        // subsAvailable to the game.
        game.pause().resume();
        settle();
        assertEquals(1, received("subsAvailable").size());
    }

}
