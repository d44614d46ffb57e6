/*
 * Offers static typed accessors over one private SharedPreferences file named "config", fetched
 * from the given Context on every call. Every write goes through apply(), so memory updates at
 * once and the disk write happens in the background with no result reported. Missing keys read as
 * fixed defaults: false, 0, 0.0F and 0L, while strings return the caller's default. The private
 * read helpers forward to the matching get methods, and readString passes an empty string as its
 * default.
 */
package net.dorvomex.back.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app; the same name yields the same preferences
        // object each time.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value){
        // apply() returns immediately and reports no failure, unlike commit().
        getPrefs(context).edit().putBoolean(key,value).apply();
    }
    public static boolean getBoolean(Context context, String key) {
        // Throws ClassCastException if the key was stored with a different type.
        return getPrefs(context).getBoolean(key, false);
    }
    private static boolean readBoolean(Context context, String key) {
        return getBoolean(context, key);
    }

    public static void putInt(Context context, String key, int value){
        getPrefs(context).edit().putInt(key,value).apply();
    }
    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }
        private static int readInt(Context context, String key) {
        return getInt(context, key);
    }

    public static void putFloat(Context context, String key, float value){
        getPrefs(context).edit().putFloat(key,value).apply();
    }
    public static float getFloat(Context context, String key) {
        return getPrefs(context).getFloat(key, 0.0F);
    }
    private static float readFloat(Context context, String key) {
        return getFloat(context, key);
    }

    public static void putString(Context context, String key, String value){
        getPrefs(context).edit().putString(key,value).apply();
    }
    /**
     * defaultValue is returned as-is when the key is absent, including null.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }
    private static String readString(Context context, String key) {
        return getString(context, key, "");
    }

    public static void putLong(Context context, String key, long value){
        getPrefs(context).edit().putLong(key,value).apply();
    }
    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }
    private static long readLong(Context context, String key) {
        return getLong(context, key);
    }
    /**
     * Removes every key in the "config" file, not just those written by this class.
     */
    private static void clearAll(Context context) {
        getPrefs(context).edit().clear().apply();
    }
    private static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
