/*
 * Receives a download's outcome: onStart, then onSuccess with the saved path, or onError.
 */
package com.ralnodor.netutils;

import org.json.JSONException;
import org.json.JSONObject;

public interface DownloadCallback {
    void onSuccess(JSONObject jsonObject) throws JSONException;

    void onError(int code, String text);

    void onStart();
}
