/*
 * Provides static Gson helpers over one shared Gson instance for turning objects into JSON text
 * and back. Private helpers also read generic lists and maps and nullable element values. Each
 * Gson call checks the field for null and returns null in that case.
 */
package net.dorvomex.back.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
    private static Gson gson = new Gson();
    private JsonUtils() {
    }
    private static JsonObject parseJsonObject(String json) {
        // Throws IllegalStateException when the text parses to something other than a JSON object,
        // such as an array.
        return JsonParser.parseString(json).getAsJsonObject();
    }
    public static String toJson(Object o) {
        return gson != null ? gson.toJson(o) : null;
    }
    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson != null ? gson.fromJson(json, clazz) : null;
    }
    private static <T> List<T> fromJsonList(String json) {
        // T is erased at runtime, so the token describes a List of Object and elements come back
        // as Gson defaults, such as Double for numbers or LinkedTreeMap for objects.
        return gson != null ? gson.<List<T>>fromJson(json, new TypeToken<List<T>>() {
        }.getType()) : null;
    }
    private static <T> List<Map<String, T>> fromJsonListOfMaps(String json) {
        return gson != null ? gson.<List<Map<String, T>>>fromJson(json, new TypeToken<List<Map<String, T>>>() {
        }.getType()) : null;
    }
    public static <T> Map<String, T> fromJsonMap(String json) {
        // Uses the raw Map class, so values are Gson defaults whatever T is; "{\"a\":1}" yields a
        // map from "a" to 1.0.
        return gson != null ? gson.fromJson(json, Map.class) : null;
    }
    private static String getAsStringOrNull(JsonElement jsonElement) {
        // A missing (null) element gives null instead of throwing.
        return jsonElement == null ? null : jsonElement.getAsString();
    }
    private static Integer getAsIntOrNull(JsonElement jsonElement) {
        return jsonElement == null ? null : jsonElement.getAsInt();
    }
}
