/*
 * Brings the example up under Robolectric in the order a device would, then keeps the main looper
 * turning so that asynchronous callbacks can arrive and print. The server's port comes from the
 * app's own configuration, so requests made against the configured baseUrl land on it.
 */
package net.dorvomex.back.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import gameserver.GameServer;

import java.net.URI;

import net.dorvomex.back.model.ConfigurationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example under Robolectric, the Android host: the game-server stand-in on the
 * configured port, Facebook's init provider and the manifest's permissions (the host's and the
 * install's part), the app, then the example activity, and runs the main thread for a few seconds
 * while the game's callbacks print.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String baseUrl = ConfigurationModel.load(app).getProject().getBaseUrl();
        GameServer.start(URI.create(baseUrl).getPort(), "open");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.dorvomex.back.FacebookInitProvider");
        // Robolectric made the app before the host could act; a device's install grants first.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        app.onCreate();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // 150 rounds of idling, each followed by a 20 ms sleep, give background work about three
        // seconds to post its results back to the main thread.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
