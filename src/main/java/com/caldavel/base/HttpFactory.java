/*
 * Posts a JSON body asynchronously with one OkHttpClient shared by all calls, and turns each
 * outcome into exactly one ResultCallback call: onResponse with the body text, or onError with the
 * request and exception.
 */
package com.caldavel.base;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP calls. Replies and failures reach the callback on the main thread.
 */
public class HttpFactory {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDataAsync(String url, String json, final ResultCallback<String> callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The call's own request is passed on, so the caller can tell which post failed.
                mainHandler.post(() -> callback.onError(call.request(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read to a string here, on OkHttp's thread, and the response is
                // closed by the try before posting; a read error is routed to onFailure.
                try (Response r = response) {
                    String body = r.body().string();
                    mainHandler.post(() -> callback.onResponse(body));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    public static abstract class ResultCallback<T> {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
