/*
 * Shared JUnit base for the plug-in tests. The server starts once per class. Before each test the
 * app is created again and every global the tests change is reset: the server log switch,
 * StandInAd flags, tier thresholds, captured messages, server records, GameAnalytics lines and
 * Robolectric logs. Helpers read results back: received for game callbacks, serverEvents for
 * server records and logged for log lines, while settle and await drive the main looper and the
 * background executor.
 */
package net.valmedex.back;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.IActivityHandler;
import com.applovin.mediation.ads.StandInAd;
import com.facebook.internal.FacebookInitProvider;
import com.gameanalytics.sdk.GameAnalytics;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dorvomex.back.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host side of every test: the game-server stand-in on the configured port, Facebook's init
 * provider, a device id, the manifest's permissions granted as an install does before the app
 * starts (Adjust's hold on an earlier test's start is dropped first), and the example activity as
 * the game. The game's callbacks are read back from the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {

    protected RewardedApp app;
    protected ActivityController<ExampleActivity> game;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from the same configuration.json the app loads, so its baseUrl reaches
        // this server.
        JSONObject config = new JSONObject(Files.readString(Path.of("src/main/assets/configuration.json")));
        GameServer.start(URI.create(config.getJSONObject("project").getString("baseUrl")).getPort(), "open");
    }

    @Before
    public void startHost() {
        app = (RewardedApp) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.dorvomex.back.FacebookInitProvider");
        // A fixed Android ID gives the game the idfv that AppStartTest expects.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Adjust's default instance is static, so the teardown must come before the onCreate below
        // starts it for this test.
        Adjust.getDefaultInstance().teardown();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // onCreate runs again after the grants because Robolectric created the app before this
        // method.
        app.onCreate();
        GameServer.log = "open";
        // Defaults: ads fill, display and do not click, each carrying revenue 0.01.
        StandInAd.fill = true;
        StandInAd.display = true;
        StandInAd.click = false;
        StandInAd.revenue = 0.01;
        RewardedApp.thresholds = null;
        UnityPlayer.messages.clear();
        GameServer.events.clear();
        GameAnalytics.events.clear();
        ShadowLog.clear();
    }

    protected ExampleActivity startGame() {
        // setup drives the activity through create, start and resume, so SDKService init,
        // gameInitPlugin and onResume all run here. settle then lets their background work finish.
        game = Robolectric.buildActivity(ExampleActivity.class).setup();
        settle();
        return game.get();
    }

    /** The config that the started Adjust holds. */
    protected static AdjustConfig adjustConfig() {
        // Adjust keeps the config inside its activityHandler field, reached by reflection.
        IActivityHandler handler = ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler");
        return handler.getAdjustConfig();
    }

    /** Runs the main thread and the plug-in's background tasks until both are quiet. */
    protected static void settle() {
        try {
            // Each round idles the main looper, then submits an empty task and waits on it, which
            // returns only after every task queued earlier. Four rounds cover work handed back and
            // forth between the two; longer chains need await.
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                TaskExecutor.getInstance().executor.submit(() -> { }).get();
            }
        } catch (Exception e) {
            // An interrupt or execution failure while waiting fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    protected static void await(String what, BooleanSupplier done) {
        // Polls for up to 20 seconds of wall time, settling between checks. The condition is
        // tested first, so one that already holds returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages the game received through the given callback, in order. */
    protected static List<String> received(String method) {
        // Including the parenthesis in the prefix keeps onReward from matching
        // onRewardedVideoAdClosed. The argument is everything between it and the last character,
        // so SDKCallbackManager.onReward(shop) gives shop.
        String prefix = "SDKCallbackManager." + method + "(";
        List<String> found = new ArrayList<>();
        for (String line : UnityPlayer.messages) {
            if (line.startsWith(prefix)) found.add(line.substring(prefix.length(), line.length() - 1));
        }
        return found;
    }

    /** The records of this event that reached the game server's /game. */
    protected static List<JSONObject> serverEvents(String event) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : GameServer.events) {
            // Records without an event field read as empty and are skipped.
            if (event.equals(record.optString("event"))) found.add(record);
        }
        return found;
    }

    /** The log lines written under this tag that contain the text. */
    protected static long logged(String tag, String text) {
        // Matches text anywhere in the message, so a prefix such as TaichiEventName:: counts every
        // line that carries it.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }
}
