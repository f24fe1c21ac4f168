/*
 * Sends JSON bodies by HTTP POST on a shared background pool, reads the reply as UTF-8 text and
 * passes it back through one main-thread Handler. queryOrder and submitPayment differ only in the
 * path they append to the base address. A call ends in onResponse with the body or onFailure with
 * a message, never both, and the caller sees it only after its own code returns, because delivery
 * goes through a Handler post.
 */
package com.tellevik.upbc.cashier.util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与支付服务端的通信：JSON POST 到 请求地址/queryOrder 与 请求地址/submitPayment，
 * 回调在主线程
 */
public final class NetworkClient {

    public interface Callback {
        /**
         * result is a user-facing message starting with "网络请求失败：".
         */
        void onFailure(String result);

        /**
         * result is the raw response body.
         */
        void onResponse(String result);
    }

    /**
     * A cached pool creates threads as requests arrive and reuses idle ones, so concurrent calls
     * don't queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Both callbacks are posted here, so they run on the main thread whichever pool thread did the
     * work.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NetworkClient() {
    }

    /**
     * 查询订单
     */
    public static void queryOrder(String url, JSONObject body, Callback callback) {
        // A base address ending in /pay becomes one ending in /pay/queryOrder.
        post(url + "/queryOrder", body, callback);
    }

    /**
     * 提交支付，得到所选支付方式的拉起数据
     */
    public static void submitPayment(String url, JSONObject body, Callback callback) {
        post(url + "/submitPayment", body, callback);
    }

    private static void post(final String url, final JSONObject body, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // 15 s to connect and 15 s for each read; a timeout reaches the catch below as
                    // a failure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Closing the stream finishes the body before getResponseCode waits for the
                    // status.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Only 200 counts as success; any other code, for example 500, gives
                    // "网络请求失败：HTTP 500" and the body is not read.
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The body is read on the pool thread, so the main thread only delivers
                        // it.
                        final String response = read(connection.getInputStream());
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(response);
                            }
                        });
                        // Returning here skips the failure post below.
                        return;
                    }
                    failure = "网络请求失败：HTTP " + code;
                } catch (Exception e) {
                    // Bad URLs, DNS and connection errors and timeouts all land here; a null
                    // exception message prints as "null".
                    failure = "网络请求失败：" + e.getMessage();
                }
                // The anonymous Runnable needs an effectively final copy.
                final String message = failure;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(message);
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        // The try-with-resources closes the input stream even if reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
