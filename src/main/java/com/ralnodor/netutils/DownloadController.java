/*
 * Starts DownloadService for one URL and turns the local broadcasts it sends back into progress
 * dialog updates and DownloadCallback calls. The constructor fills the inherited params, calls
 * onStart, starts the service and then registers a receiver for four actions: download_start opens
 * a horizontal progress bar, download_status moves it, and download_success or download_failure
 * close it and call the callback. The totalSize field links the start and status handlers. The
 * receiver is unregistered on success, on failure or when the user taps cancel, and after a cancel
 * neither callback runs.
 */
package com.ralnodor.netutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadController extends NetBase {
    private int totalSize = 0;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private boolean showProgress = true;
    private Intent serviceIntent;

    public DownloadController(Context context, String originalUrl, int resId, boolean showDialog, boolean showProgress, DownloadCallback callback) {
        this.showProgress = showProgress;
        params.contextRef = new WeakReference<>(context);
        params.url = originalUrl;
        params.showDialog = showDialog;
        params.callback = callback;
        //请求开始
        params.callback.onStart();
        // A ProgressDialog needs an Activity window, so other contexts get no dialog even when
        // showDialog is true.
        if (context instanceof Activity) {
            if (showDialog && progressDialog == null)
                progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后……");
        }
        // The service reads the "url" and "resId" extras; resId 0 means it shows no notification.
        serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra("url", originalUrl);
        serviceIntent.putExtra("resId", resId);
        context.startService(serviceIntent);
        //注册广播，状态返回
        registerReceiver(params);
    }

    /**
     * Reached from the failure branch, the success branch and the cancel button, so each of these
     * ends further broadcast delivery to this controller.
     */
    private void unregisterReceiver() {
        //取消注册广播
        if (receiver != null && broadcastManager != null)
            broadcastManager.unregisterReceiver(receiver);
    }

    private void updateProgress(int length, int totalSize) {
        if (progressDialog != null) {
            progressDialog.setProgress(length);
            // Bytes are shown in megabytes with two decimals, e.g. length 1572864 of totalSize
            // 3145728 gives "1.50M/3.00M".
            progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fM/%.2fM", length / 1024d / 1024d, totalSize / 1024d / 1024d));
        }
    }

    /**
     * Replaces the indeterminate "loading" dialog from the constructor with a determinate bar
     * whose maximum is the byte count from download_start.
     */
    private void showProgressDialog(final Context context, int totalSize) {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        //设置风格为长进度条
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches cannot close it; the dialog ends only on success, on failure or
        // through the cancel button added below.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("下载中...");
        //设置进度条的最大值
        progressDialog.setMax(totalSize);
        progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fM/%.2fM", 0f, totalSize / 1024d / 1024d));
        if (showProgress) {
            // Cancel stops the service and unregisters the receiver, so the download's later
            // success or failure broadcast never reaches the callback.
            progressDialog.setButton2("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.stopService(serviceIntent);
                    //取消注册广播
                    unregisterReceiver();
                }
            });
        }
        progressDialog.show();
    }


    /** 注册广播
     * @param requestParams RequestParams
     */
    private void registerReceiver(final RequestParams requestParams) {
        // The context is held weakly; this runs in the constructor, while the caller's context is
        // still referenced.
        broadcastManager = LocalBroadcastManager.getInstance(requestParams.contextRef.get());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_failure");
        intentFilter.addAction("download_start");
        intentFilter.addAction("download_success");
        intentFilter.addAction("download_status");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("download_failure")) {
                    //取消注册广播
                    unregisterReceiver();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    requestParams.callback.onError(-1, "DOWNLOAD ERROR!");
                } else if (intent.getAction().equals("download_success")) {
                    String path = intent.getStringExtra("path");
                    // quote escapes the path so the text is valid JSON; onSuccess receives an
                    // object with the single key "path".
                    String str = "{\"path\":" + JSONObject.quote(path) + "}";
                    //取消注册广播
                    unregisterReceiver();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    try {
                        // A JSONException from parsing or from the callback is only printed, so
                        // the caller is not told.
                        requestParams.callback.onSuccess(parseJson(str));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("download_start")) {
                    // The size comes from the service's Content-Length, which HttpURLConnection
                    // reports as -1 when the server sends none.
                    if (requestParams.showDialog && requestParams.contextRef.get() instanceof Activity) {
                        totalSize = intent.getIntExtra("size", 0);
                        //弹出进度条
                        showProgressDialog(requestParams.contextRef.get(), totalSize);
                    }
                } else if (intent.getAction().equals("download_status")) {
                    // Status events arrive about every 87 buffer reads; if no dialog exists,
                    // updateProgress does nothing.
                    if (requestParams.showDialog) {
                        int length = intent.getIntExtra("length", 0);
                        updateProgress(length, totalSize);
                    }
                }
            }
        };
        broadcastManager.registerReceiver(receiver, intentFilter);
    }
}
