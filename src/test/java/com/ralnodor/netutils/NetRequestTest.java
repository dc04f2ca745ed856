/*
 * Tests NetRequest against a local HTTPS server whose key is loaded from a PKCS12 test resource,
 * so a client connects only when it pins the matching localhost.cer asset. The server records each
 * request's Cookie header, answers with a Set-Cookie that counts requests so far, and picks status
 * and body by path. Each test builds a NetRequest on a Robolectric activity and runs the main
 * looper through Recorder until the callback reports a result. It then checks the event list, the
 * parsed JSON, the stored cookie or the dialog state.
 */
package com.ralnodor.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
    private static final String CERT = "localhost.cer";
    private HttpsServer server;
    private String base;
    private final List<String> cookies = new ArrayList<>();
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // getFirst gives null when the header is absent, yet the expectations below hold an
            // empty string, so the client sends an empty Cookie header when it has no cookie to
            // send.
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/empty")) {
                // Status 500 with length -1 sends no body at all.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            int status = path.equals("/missing") ? 404 : 200;
            String body = path.equals("/json") ? "{\"name\":\"netutils\"}" : path.equals("/missing") ? "no such page" : "plain text";
            // The count includes this request, so the first reply sets session=1.
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookies.size());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pinnedRequestShowsDialogAndParsesJson() throws Exception {
        Recorder recorder = new Recorder();
        new NetRequest(activity, base + "/json", CERT, true, false, recorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        recorder.await();
        assertEquals(Arrays.asList("start", "success"), recorder.events);
        assertEquals("netutils", recorder.json.getString("name"));
        // The dialog opened with the request is dismissed once the callback has run.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cookieIsStoredAndSentOnlyWithUseCookie() throws Exception {
        request("/json", CERT, true);
        assertEquals("session=1", PreferenceManager.getDefaultSharedPreferences(activity).getString("Cookie", null));
        request("/json", CERT, true);
        request("/json", CERT, false);
        // The first and third requests send an empty cookie; only the second, which has a stored
        // cookie and useCookie true, sends session=1.
        assertEquals(Arrays.asList("", "session=1", ""), cookies);
    }

    @Test
    public void errorsReachOnError() throws Exception {
        assertEquals(Arrays.asList("start", "error 404 no such page"), request("/missing", CERT, false).events);
        // /text answers 200 with plain text, yet the expected result is error 5 carrying that
        // body.
        assertEquals(Arrays.asList("start", "error 5 plain text"), request("/text", CERT, false).events);
        assertEquals(Arrays.asList("start", "error 500 "), request("/empty", CERT, false).events);
        // Without the pinned certificate the self-signed server is not trusted.
        assertEquals("error -1", request("/json", "", false).events.get(1).substring(0, 8));

        Recorder retried = new Recorder();
        // retryCount is set on the object the constructor returned; the expected events show one
        // onStart per attempt and a single onError after the last attempt.
        new NetRequest(activity, base + "/missing", CERT, false, false, retried).params.retryCount = 1;
        assertEquals(Arrays.asList("start", "start", "error 404 no such page"), retried.await().events);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the request fails with code 7 and onStart is never called.
        assertEquals(Arrays.asList("error 7 Activity is disconnection"), request("/json", CERT, false).events);
        activity.finish();
        // The network is still absent here, yet code 1 is expected, so a destroyed activity is
        // reported ahead of the missing connection.
        assertEquals(Arrays.asList("error 1 Activity is destroyed"), request("/json", CERT, false).events);
    }

    @Test
    public void trustAllCertificatesKeepsPlatformChecks() throws Exception {
        TrustAllManager.trustAllCertificates();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + "/json").openConnection();
        // A plain connection still rejects the server certificate after trustAllCertificates,
        // while the pinned NetRequest below still succeeds.
        assertThrows(SSLException.class, connection::getResponseCode);
        assertEquals(Arrays.asList("start", "success"), request("/json", CERT, false).events);
    }

    private Recorder request(String path, String certAsset, boolean useCookie) throws InterruptedException {
        Recorder recorder = new Recorder();
        // showDialog is false, so these requests run without a dialog.
        new NetRequest(activity, base + path, certAsset, false, useCookie, recorder);
        return recorder.await();
    }
}
