package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for SensorsData's analytics client (the code calls an API no served version has).
 * Each tracked call makes one record (event, properties over the super properties, distinct id,
 * time); records are queued and POSTed as one JSON array to the server URL once flushBulkSize wait
 * or flushInterval has passed, gzip-compressed when asked, on a background thread. Before
 * startWithConfigOptions, sharedInstance drops every call.
 */
public class SensorsDataAPI {

    private static final String TAG = "SA.SensorsDataAPI";
    private static final SensorsDataAPI DISABLED = new SensorsDataAPI(null, null);
    private static volatile SensorsDataAPI instance;

    private final Context context;
    private final SAConfigOptions options;
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timers = new HashMap<>();
    private final List<JSONObject> queue = new ArrayList<>();
    private final ScheduledExecutorService sender;
    private volatile boolean log;
    private String distinctId;

    private SensorsDataAPI(Context context, SAConfigOptions options) {
        this.context = context;
        this.options = options;
        if (options == null) {
            sender = null;
            return;
        }
        log = options.log;
        sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SA.sender");
            thread.setDaemon(true);
            return thread;
        });
        sender.scheduleWithFixedDelay(this::flush, options.flushInterval, options.flushInterval, TimeUnit.MILLISECONDS);
    }

    public static synchronized void startWithConfigOptions(Context context, SAConfigOptions options) {
        if (instance != null) instance.sender.shutdown();
        instance = new SensorsDataAPI(context.getApplicationContext(), options);
    }

    public static SensorsDataAPI sharedInstance() {
        SensorsDataAPI started = instance;
        return started != null ? started : DISABLED;
    }

    public void enableLog(boolean enable) {
        log = enable;
    }

    public synchronized String getDistinctId() {
        if (context == null) return null;
        if (distinctId == null) {
            SharedPreferences prefs = context.getSharedPreferences("com.sensorsdata.analytics.android.sdk", Context.MODE_PRIVATE);
            distinctId = prefs.getString("distinct_id", null);
            if (distinctId == null) {
                distinctId = UUID.randomUUID().toString();
                prefs.edit().putString("distinct_id", distinctId).apply();
            }
        }
        return distinctId;
    }

    /**
     * The super properties stay in memory and are lost with this instance, while SensorsData
     * stores them so they apply again after a restart.
     */
    public synchronized void registerSuperProperties(JSONObject properties) {
        if (context == null || properties == null) return;
        copy(properties, superProperties);
    }

    public void track(String event) {
        track(event, null);
    }

    public void track(String event, JSONObject properties) {
        record("track", event, properties);
    }

    /**
     * A record is made on every call here, while SensorsData sends its installation event only the
     * first time on a device.
     */
    public void trackInstallation(String event, JSONObject properties) {
        record("track_installation", event, properties);
    }

    public void trackAppInstall() {
        record("track_installation", "$AppInstall", null);
    }

    public synchronized void trackTimerStart(String event) {
        if (context == null) return;
        timers.put(event, SystemClock.elapsedRealtime());
    }

    public void trackTimerEnd(String event) {
        JSONObject properties = new JSONObject();
        synchronized (this) {
            Long start = timers.remove(event);
            if (start != null) {
                try {
                    properties.put("event_duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        track(event, properties);
    }

    private static void copy(JSONObject from, JSONObject to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void record(String type, String event, JSONObject properties) {
        if (context == null) return;
        int waiting;
        synchronized (this) {
            JSONObject merged = new JSONObject();
            copy(superProperties, merged);
            if (properties != null) copy(properties, merged);
            try {
                queue.add(new JSONObject()
                        .put("type", type)
                        .put("event", event)
                        .put("properties", merged)
                        .put("distinct_id", getDistinctId())
                        .put("time", System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            waiting = queue.size();
        }
        if (log) Log.i(TAG, "track " + event + " " + properties);
        if (waiting >= options.flushBulkSize) {
            sender.execute(this::flush);
        }
    }

    private void flush() {
        List<JSONObject> batch;
        synchronized (this) {
            if (queue.isEmpty()) return;
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        try {
            // The batch is sent as a bare JSON array body, gzipped or not, while SensorsData posts
            // a form whose data_list field holds the records gzipped and base64-encoded.
            byte[] body = new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(options.serverUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (options.gzip) connection.setRequestProperty("Content-Encoding", "gzip");
            try (OutputStream out = options.gzip ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != 200) throw new java.io.IOException("server answered " + code);
            if (log) Log.i(TAG, "sent " + batch.size() + " records");
        } catch (Exception e) {
            // Kept for the next try, in their order.
            synchronized (this) {
                queue.addAll(0, batch);
            }
            if (log) Log.w(TAG, "send failed: " + e);
        }
    }
}
