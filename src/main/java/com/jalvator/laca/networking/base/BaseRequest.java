/*
 * Each execute call snapshots the subclass's verb, path, params and token on the calling thread
 * and runs the blocking connection on a shared pool. The status and body are then posted to the
 * main looper: 2xx goes to success, and anything else, including an I/O error reported as code -1,
 * goes to failure. errorMessage turns an error body into text for the user.
 */
package com.jalvator.laca.networking.base;

import android.os.Handler;
import android.os.Looper;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.AuthUtils;
import com.jalvator.laca.util.ConfigUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One HTTP call: the connection runs on a background thread and success or failure is called on
 * the main thread. GET and DELETE params go in the query, POST and PUT params as a JSON body.
 */
public abstract class BaseRequest {
    /**
     * One pool serves all requests; a cached pool starts a new thread when none is idle, so calls
     * run concurrently and may finish in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected abstract String method();

    protected abstract String url();

    /**
     * Null means no params at all: no query string for GET or DELETE, and no body for POST or PUT.
     */
    protected HashMap<String, Object> params() {
        return null;
    }

    /**
     * Read on each execute, so a changed base URL applies to later requests.
     */
    protected String baseApiUrl() {
        return ConfigUtils.getInstance().getApiBaseUrl();
    }

    protected boolean includeAuthHeaders() {
        return true;
    }

    /**
     * Does nothing by default, so a subclass that does not override it discards the reply.
     */
    public void success(String response) {
    }

    /**
     * By default the server's message goes to apiFailure.
     */
    public void failure(int code, String response) {
        NetworkingEvents.apiFailure.fire(errorMessage(response));
    }

    /**
     * The "message" of an error answer, or a generic one when it has none (e.g. the server could
     * not be reached).
     */
    public static String errorMessage(String response) {
        String message = null;
        try {
            // A body that is not a JSON object, such as the empty string left by an I/O error,
            // throws here and is ignored, leaving message null.
            message = new JSONObject(response).optString("message", null);
        } catch (Exception e) {
        }
        // An empty message is treated the same as a missing one.
        if (message == null || message.isEmpty()) {
            message = App.getContext().getString(R.string.network_error);
        }
        return message;
    }

    public void execute() {
        // Everything the call needs is read on the calling thread.
        final String method = method();
        final HashMap<String, Object> params = params();
        // Any verb other than POST or PUT counts as body-less, so its params go in the query.
        final boolean hasBody = method.equals("POST") || method.equals("PUT");
        // url() is called twice: once for the path, and once so query can check whether the path
        // already holds a '?'. For example, base + /resources/airports + ?search=x.
        final String address = baseApiUrl() + url() + (hasBody ? "" : query(url(), params));
        // A POST or PUT with null params sends no body at all, not {}.
        final String body = hasBody && params != null ? new JSONObject(params).toString() : null;
        // The token is read now rather than on the worker thread, so a later change to AuthUtils
        // does not affect this call.
        final String token = includeAuthHeaders() ? AuthUtils.getInstance().getToken() : null;
        // Bound to the main looper whatever thread calls execute, so results always arrive on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Accept", "application/json");
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // Sends the request if it has not been sent yet, and blocks until the status
                    // arrives.
                    code = connection.getResponseCode();
                    // Bodies of 4xx and 5xx replies come from the error stream, which may be null;
                    // read returns an empty string for null.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    response = read(in);
                    connection.disconnect();
                } catch (IOException e) {
                    // On an I/O error, the default failure path shows the generic network_error
                    // text, because an empty body has no message.
                    code = -1;
                    response = "";
                }

                // Copied into final locals so the posted Runnable can capture them.
                final int resultCode = code;
                final String result = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 2xx counts as success; any other code, and -1, goes to failure.
                        if (resultCode >= 200 && resultCode < 300) {
                            success(result);
                        } else {
                            failure(resultCode, result);
                        }
                    }
                });
            }
        });
    }

    private static String query(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The first pair gets '?' unless the path already has one, and every later pair
                // gets '&'. Pairs follow HashMap iteration order, not the order they were put in.
                sb.append(sb.length() == 0 && !url.contains("?") ? '?' : '&');
                // Values go through String.valueOf, so numbers become decimal text and a null
                // becomes the text "null".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is a charset Java always supports, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4 KB chunks until read signals its end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is decoded at once, so a multi-byte character split across two chunks is
        // still decoded correctly.
        return out.toString("UTF-8");
    }
}
