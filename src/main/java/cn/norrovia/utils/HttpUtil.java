/*
 * Sends GET requests through one shared OkHttp client and forwards each outcome to the caller's
 * callback. Each successful response is closed once that callback returns.
 */
package cn.norrovia.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求
 */
public class HttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 异步GET请求，结果在okhttp线程回调；回调返回后关闭响应，释放连接
     */
    public static void getAsync(String url, final Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The finally block closes the response even if the caller's onResponse throws.
                // Callers must therefore read the body inside their callback, not after it.
                try {
                    callback.onResponse(call, response);
                } finally {
                    response.close();
                }
            }
        });
    }
}
