/*
 * Loads the SDK's JSON config from a classpath resource on first use and hands every caller the
 * same mutable object. Changes made through getConfig, as the tests make, are seen by all later
 * readers.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * SDK配置，首次使用时从 {@link #CONFIG_FILE} 读取一次
 */
public class ULConfig {
    private static final String CONFIG_FILE = "norrovia_config.json";

    private static JsonObject config;

    /**
     * Synchronized so concurrent first calls parse once. A missing resource (null stream) or bad
     * JSON becomes an IllegalStateException and leaves config null, so the next call retries.
     */
    public static synchronized JsonObject getConfig() {
        if (config == null) {
            try (InputStream in = ULConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config = JsonObject.readFrom(reader);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
            }
        }
        return config;
    }
}
