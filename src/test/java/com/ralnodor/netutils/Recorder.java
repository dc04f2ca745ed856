package com.ralnodor.netutils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Records a DownloadCallback's calls, each marked with whether it ran on the main thread. */
class Recorder implements DownloadCallback {
    final List<String> events = new ArrayList<>();
    JSONObject json;

    @Override
    public void onSuccess(JSONObject jsonObject) {
        json = jsonObject;
        add("success");
    }

    @Override
    public void onError(int code, String text) {
        add("error " + code + " " + text);
    }

    @Override
    public void onStart() {
        add("start");
    }

    private void add(String event) {
        events.add(Looper.getMainLooper().isCurrentThread() ? event : event + " off main");
    }

    /** Runs the main looper until the callback answers. */
    Recorder await() throws InterruptedException {
        idleUntil(() -> !events.isEmpty() && !events.get(events.size() - 1).equals("start"));
        return this;
    }

    /** Runs the main looper, its clock included, until done or about five seconds have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
