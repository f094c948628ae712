/*
 * Writes Android log lines under one shared tag; debug lines appear only while that tag is
 * loggable at DEBUG level.
 */
package cn.norrovia.base;

import android.util.Log;

/**
 * 日志，调试日志在 {@link #isDebug()} 为true时输出（adb shell setprop log.tag.NorroVia DEBUG）
 */
public class Logger {
    private static final String TAG = "NorroVia";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        if (isDebug()) {
            // The caller's tag goes into the message text, so every line is filtered by the single
            // NorroVia tag.
            Log.d(TAG, tag + ": " + msg);
        }
    }
}
