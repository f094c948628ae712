/*
 * Checks JsonUtil's fallback rules on one object. A null object, a missing key, a JSON null and a
 * wrong type all give the default. Numbers read as their text, and numeric strings parse.
 */
package cn.norrovia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void defaultsForMissingValuesAndNumbersAsText() {
        JsonObject json = JsonObject.readFrom("{\"n\":null,\"score\":100,\"id\":\"7\",\"obj\":{},\"flag\":true}");
        assertEquals("d", JsonUtil.getString(null, "score", "d"));
        assertEquals("d", JsonUtil.getString(json, "missing", "d"));
        assertEquals("d", JsonUtil.getString(json, "n", "d"));
        assertNull(JsonUtil.getJsonObject(json, "n", null));
        assertNull(JsonUtil.getJsonArray(json, "obj", null));
        assertEquals(false, JsonUtil.getBoolean(json, "n", false));
        assertEquals("100", JsonUtil.getString(json, "score", ""));
        assertEquals(7, JsonUtil.getInt(json, "id", 0));
        assertEquals(100L, JsonUtil.getLong(json, "score", 0L));
        // The object's text {} fails Integer.parseInt, so the default -1 comes back.
        assertEquals(-1, JsonUtil.getInt(json, "obj", -1));
    }
}
