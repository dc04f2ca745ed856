/*
 * Plain settings holder for one NetRequest, with defaults: no retries, 10000 ms timeout, cookies
 * off.
 */
package com.ralnodor.netutils;

import android.content.Context;

import java.lang.ref.WeakReference;

class RequestParams {
    String url = "";
    String cookie = "";
    String certAsset = "";
    boolean showDialog = false;
    boolean useCookie = false;
    WeakReference<Context> contextRef;
    DownloadCallback callback;
    int retryCount = 0;
    int timeout = 10000;
}
