/*
 * Null-tolerant getters over minimal-json objects. Each looks the key up through get and returns
 * the caller's default instead of throwing. The int and long getters parse the text form, so both
 * "7" and 7 read as 7.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * json取值：对象为null、key不存在、值为null或类型不符时返回默认值
 */
public class JsonUtil {

    /**
     * A null object counts as a missing key, so lookups on an absent nested object need no
     * separate check.
     */
    private static JsonValue get(JsonObject json, String key) {
        return json == null ? null : json.get(key);
    }

    /**
     * 字符串原样返回，数字等其他值返回其json文本
     */
    public static String valueAsString(JsonValue value, String defValue) {
        if (value == null || value.isNull()) {
            return defValue;
        }
        // Non-strings give their JSON text: the number 100 gives "100", and an object gives "{…}".
        return value.isString() ? value.asString() : value.toString();
    }

    public static String getString(JsonObject json, String key, String defValue) {
        return valueAsString(get(json, key), defValue);
    }

    public static JsonObject getJsonObject(JsonObject json, String key, JsonObject defValue) {
        JsonValue value = get(json, key);
        return value != null && value.isObject() ? value.asObject() : defValue;
    }

    public static JsonArray getJsonArray(JsonObject json, String key, JsonArray defValue) {
        JsonValue value = get(json, key);
        return value != null && value.isArray() ? value.asArray() : defValue;
    }

    public static boolean getBoolean(JsonObject json, String key, boolean defValue) {
        JsonValue value = get(json, key);
        return value != null && value.isBoolean() ? value.asBoolean() : defValue;
    }

    public static int getInt(JsonObject json, String key, int defValue) {
        try {
            // A missing key turns the default into text, which parses back to itself. Values such
            // as 1.5, {} or a number beyond int range throw here, and the catch returns the
            // default.
            return Integer.parseInt(getString(json, key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static long getLong(JsonObject json, String key, long defValue) {
        try {
            return Long.parseLong(getString(json, key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
