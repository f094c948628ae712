package cn.norrovia.utils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求
 */
public class HttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 异步GET请求，结果在okhttp线程回调
     */
    public static void getAsync(String url, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).get().build()).enqueue(callback);
    }
}
