/*
 * Runs one HTTPS GET per instance and hands the JSON result to a DownloadCallback. The constructor
 * fills RequestParams and calls startRequest. That method checks that the context is still alive
 * and that a network is up, calls onStart, loads the cookie and shows a progress dialog. It then
 * runs RequestTask on the shared executor. The task calls sendRequest off the main thread and gets
 * back a code and a body. On the main thread it either parses the body and reports success,
 * schedules a retry through startRequest, or reports the error code.
 */
package com.ralnodor.netutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetRequest extends NetBase {

    /**
     * The request starts at once from the constructor, so every callback may fire before or after
     * the constructor returns.
     */
    public NetRequest(Context context, String url,
                      String certAsset, boolean showDialog, boolean useCookie, DownloadCallback callback) {
        // A weak reference lets a closed Activity be garbage collected while a request is in
        // flight. Later steps treat a cleared reference as error code 1.
        params.contextRef = new WeakReference<>(context);
        params.url = url;
        params.certAsset = certAsset;
        params.showDialog = showDialog;
        params.useCookie = useCookie;
        params.callback = callback;
        startRequest(params);
    }

    /**
     * Runs on a worker thread and returns the result code plus either the response body or an
     * exception message. Other than the listed codes, a non-200 HTTP status is returned as the
     * code itself, and -1 means any other exception.
     */
    private static Pair<Integer, String> sendRequest(RequestParams params) {
        int resultCode = 0;//0：成功；1：Activity is destroyed；2：Socket error；3：Response is OOM；4：Response timeout；5：Json is error；
        String resultJson = null;
        HttpsURLConnection connection = null;
        InputStream in = null;
        try {
            URL getUrl = new URL(params.url);
            // The URL must use https. A plain http connection fails this cast, and the generic
            // catch turns that into code -1.
            connection = (HttpsURLConnection) getUrl.openConnection();
            if (params.certAsset != null && params.certAsset.length() != 0) {
                // Only a non-empty asset name replaces the platform's default trust with the
                // single bundled CA.
                connection.setSSLSocketFactory(buildSslContext(params.contextRef.get(), params.certAsset).getSocketFactory());
            }
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // The same value bounds both the connect and the read phase, 10000 ms by default, and
            // running out raises SocketTimeoutException, which gives code 4.
            connection.setConnectTimeout(params.timeout);
            connection.setReadTimeout(params.timeout);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Always sent. With useCookie false the value is the empty string set in startRequest.
            connection.setRequestProperty("Cookie", params.cookie);
            //拿到返回流
            connection.connect();
            // Only 200 counts as success. A 404, for example, reads the error body and sets the
            // code to 404, so it takes the retry or error path later.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
                // An error answer with no body has no error stream.
                if (in == null) in = new ByteArrayInputStream(new byte[0]);
                // Reading the status code again does not start a second request; the connection
                // keeps the status it already received.
                resultCode = connection.getResponseCode();
            }
            //保存返回的Cookie
            if (connection.getHeaderField("Set-Cookie") != null && connection.getHeaderField("Set-Cookie").length() != 0) {
                // Any non-empty Set-Cookie header is saved, even on an error status, and it
                // replaces the stored cookie.
                saveCookie(params.contextRef.get(), connection.getHeaderField("Set-Cookie"));
            }
            //转为本地字符串
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a multi-line JSON body is joined into one line,
            // which still parses.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            resultJson = builder.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            resultCode = 2;
            resultJson = e.getMessage();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            resultCode = 3;
            resultJson = e.getMessage();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            resultCode = 4;
            resultJson = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = -1;
            resultJson = e.getMessage();
        } finally {
            // Runs on every path, including failures, after the body has been read or the error
            // recorded.
            if (connection != null) {
                connection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new Pair<>(resultCode, resultJson);
    }

    /**
     * Runs on the main thread, both from the constructor and again for each retry, so onStart, the
     * cookie lookup and the dialog check repeat on every attempt.
     */
    private void startRequest(RequestParams params) {
        try {
            if (params.contextRef.get() == null) {
                params.callback.onError(1, "Activity is destroyed");
                return;
            } else if (params.contextRef.get() instanceof Activity && (((Activity) params.contextRef.get()).isFinishing())) {
                params.callback.onError(1, "Activity is destroyed");
                return;
            }

            // Code 7 is reported when getNetworkType finds no connection or one that is neither
            // mobile nor Wi-Fi.
            if (getNetworkType(params.contextRef.get()) == -1) {
                params.callback.onError(7, "Activity is disconnection");
                return;
            } else {
                params.callback.onStart();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The cookie is read here, on the calling thread, so sendRequest only uses the prepared
        // string.
        params.cookie = params.useCookie ? getCookie(params.contextRef.get()) : "";

        // A dialog needs an Activity window, so an application context never shows one even with
        // showDialog set.
        if (params.contextRef.get() != null && params.contextRef.get() instanceof Activity && params.showDialog) {
            // On a retry the dialog from the first attempt is usually still showing, and this
            // check keeps a second one from being stacked on it.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(params.contextRef.get(),
                        null, "正在加载中，请稍后……");
            }
        }

        AsyncTask<Integer, Integer, Pair<Integer, String>> requestTask = new RequestTask();
        // From Honeycomb on, plain execute() runs tasks one after another, so the shared pool is
        // passed in to let requests run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestTask.executeOnExecutor(executor, 0);
        } else {
            requestTask.execute(0);
        }
    }

    /**
     * An inner class, so it reads and changes the outer request's params and progressDialog
     * directly.
     */
    private class RequestTask extends AsyncTask<Integer, Integer, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(Integer... integers) {
            // The integer argument is ignored; all input comes from params.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            try {
                // Code 0 means HTTP 200 and a fully read body. The dialog is closed before the
                // callback runs.
                if (result.first == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (params.callback != null) {
                        try {
                            JSONObject json = parseJson(result.second);
                            params.callback.onSuccess(json);
                        } catch (JSONException e) {
                            // A 200 response whose body is not valid JSON is reported as code 5,
                            // with the raw body as the message.
                            params.callback.onError(5, result.second);
                        }
                    }
                } else {
                    // Each failure uses up one retry. With retryCount 2, a request that keeps
                    // failing is sent three times, one second apart, and only the third failure
                    // reaches the callback.
                    if (params.retryCount > 0) {
                        if (params.contextRef.get() != null) {
                            params.retryCount = params.retryCount - 1;
                            // The Handler is tied to the main looper, so startRequest runs on the
                            // UI thread where it may show the dialog and start a new task.
                            Handler handler = new Handler(params.contextRef.get().getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startRequest(params);
                                }
                            }, 1000);
                        } else {
                            // The context is gone, so no retry is made; the dialog is closed and
                            // code 1 is reported instead of the network error.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (params.callback != null) {
                                params.callback.onError(1, "Activity is destroyed");
                            }
                        }
                    } else if (params.retryCount == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (params.callback != null) {
                            params.callback.onError(result.first, result.second);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
