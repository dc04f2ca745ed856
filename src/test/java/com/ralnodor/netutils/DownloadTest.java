/*
 * Tests the download path end to end against a local HTTP server that serves one fixed block of
 * random bytes for every path except /missing. Each test builds a DownloadController on a
 * Robolectric activity, takes the service intent the controller started, and runs DownloadService
 * with it, so the controller and the service work together as on a device. Results are read from a
 * Recorder callback, the saved file, dialogs and notifications. Two latches and a semaphore let a
 * test stall chosen responses halfway and learn when the server has reached that point.
 */
package com.ralnodor.netutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int ICON = android.R.drawable.stat_sys_download;
    /**
     * 400 KiB, that is 409600 bytes, filled in startServer from a Random seeded with 1, so every
     * run serves the same content and the saved file can be compared byte for byte.
     */
    private final byte[] data = new byte[400 * 1024];
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Each handler that stalls releases one permit, so acquire() returns only after the server has
     * sent the first half and is waiting on its latch.
     */
    private final Semaphore waiting = new Semaphore(0);
    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        new Random(1).nextBytes(data);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length, 409600, is announced before any body is sent, so the client learns
            // the size while the second half may still be held back.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, 0, data.length / 2);
                out.flush();
                // The second half of /slow and /hold.bin waits for the test.
                CountDownLatch latch = path.equals("/slow") ? release : path.equals("/hold.bin") ? hold : null;
                // Only requests carrying a Range header stall; a request without one gets both
                // halves at once.
                if (latch != null && exchange.getRequestHeaders().containsKey("Range")) {
                    waiting.release();
                    latch.await();
                }
                out.write(data, data.length / 2, data.length - data.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool runs each exchange on its own thread, so one stalled response does not
        // block another download's request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Both latches are opened first so that any stalled handler can finish instead of waiting
        // forever when the server stops.
        release.countDown();
        hold.countDown();
        server.stop(0);
    }

    /** The app's external files folder, as Android lays it out. */
    private static File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralnodor.netutils/files/Download/" + name);
    }

    /** Constructs the controller, then runs the service it started, as Android would. */
    private ServiceController<DownloadService> download(String url, int icon, Recorder recorder) {
        new DownloadController(activity, url, icon, true, true, recorder);
        Intent intent = shadowOf(activity).getNextStartedService();
        // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadSavesFileWithProgress() throws Exception {
        // An older, longer copy under the same name is replaced.
        File file = downloaded("data.bin");
        file.getParentFile().mkdirs();
        // The old file is zero-filled and 100 bytes longer than the download, so the byte
        // comparison below fails if any of those 100 bytes remain after saving.
        Files.write(file.toPath(), new byte[data.length + 100]);
        Recorder recorder = new Recorder();
        ServiceController<DownloadService> service = download(base + "/data.bin", ICON, recorder);
        recorder.await();

        assertEquals(Arrays.asList("start", "success"), recorder.events);
        assertEquals(file.getPath(), recorder.json.getString("path"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Both the progress dialog and the notification with id 250 take their maximum from the
        // announced length, 409600.
        assertEquals(data.length, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(250);
        assertEquals(data.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Destroying the service removes its progress notification.
        service.destroy();
        assertEquals(null, shadowOf(manager).getNotification(250));
    }

    @Test
    public void failuresAndCancelGiveNoSuccess() throws Exception {
        Recorder missing = new Recorder();
        download(base + "/missing", 0, missing);
        // A 404 reply and an empty URL both end in the same generic error with code -1.
        assertEquals(Arrays.asList("start", "error -1 DOWNLOAD ERROR!"), missing.await().events);
        Recorder empty = new Recorder();
        download("", 0, empty);
        assertEquals(Arrays.asList("start", "error -1 DOWNLOAD ERROR!"), empty.await().events);
        // Android restarts the sticky service with no intent; it stops again.
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        Recorder cancelled = new Recorder();
        ServiceController<DownloadService> service = download(base + "/slow", 0, cancelled);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waits up to about five seconds for a dialog other than the loading one to appear;
        // clicking its negative button cancels the download.
        Recorder.idleUntil(() -> ShadowDialog.getLatestDialog() != loading);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel stops DownloadService through the activity.
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The download ends after the cancel: the controller no longer hears it.
        release.countDown();
        Recorder.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("start"), cancelled.events);
    }

    @Test
    public void applicationContextDownloadsWithoutDialog() throws Exception {
        Recorder recorder = new Recorder();
        new DownloadController(activity.getApplicationContext(), base + "/data.bin", 0, true, true, recorder);
        Robolectric.buildService(DownloadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(Arrays.asList("start", "success"), recorder.await().events);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void secondDownloadKeepsItsConnection() throws Exception {
        ServiceController<DownloadService> service = download(base + "/slow", 0, new Recorder());
        // Each acquire waits until that download's request has stalled halfway, so both
        // connections are open at once before either ends.
        waiting.acquire();
        new DownloadController(activity, base + "/hold.bin", 0, false, false, new Recorder());
        // The second intent goes to the running service instance with start id 2, as a second
        // start of the same service would.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        waiting.acquire();
        // The first download ends while the second is still reading.
        release.countDown();
        // idleUntil does not fail on timeout: after about five seconds the test moves on whether
        // or not the service has stopped itself.
        Recorder.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        hold.countDown();
        // The file reaches the full length only if the second connection kept reading after the
        // first download finished.
        Recorder.idleUntil(() -> downloaded("hold.bin").length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(downloaded("hold.bin").toPath()));
    }

    @Test
    public void downloadedApkOpensInstaller() throws Exception {
        Recorder recorder = new Recorder();
        ServiceController<DownloadService> service = download(base + "/app.apk", 0, recorder);
        assertEquals(Arrays.asList("start", "success"), recorder.await().events);
        // Finishing an .apk download makes the service start a view intent with the
        // package-archive type.
        Intent installer = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
