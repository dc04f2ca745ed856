/*
 * Shared base for the network request classes: it builds a TLS context that trusts one CA
 * certificate read from the app assets, classifies the active network, and stores and reads one
 * cookie string in the default shared preferences. Subclasses get a per-instance RequestParams and
 * progress dialog, while the worker thread pool is static and so shared by every request.
 */
package com.ralnodor.netutils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

class NetBase {

    /**
     * Holds the settings for this instance's single request and is read again by its background
     * task and any retry.
     */
    RequestParams params = new RequestParams();
    /**
     * Static, so all requests in the process share these ten threads and at most ten run their
     * network work at the same time.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(10);
    ProgressDialog progressDialog;

    //构建SslContext
    static SSLContext buildSslContext(Context context, String certAsset) {
        // Stays null if any step below throws, so callers receive null instead of an exception.
        SSLContext sslContext = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(context.getAssets().open(certAsset));
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, which must happen before
            // setCertificateEntry can be called on it.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered; only the trust
            // managers built from the asset CA are set.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    //获取网络类型：-1无网络；1Wi-Fi；2移动网络
    static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return -1;
        } else {
            // Only mobile and Wi-Fi map to codes; any other active type, for example Ethernet,
            // falls through to -1 just like having no network.
            int netType = networkInfo.getType();
            if (netType == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            } else if (netType == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
        }
        return -1;
    }

    //保存Cookie
    static void saveCookie(Context context, String cookie) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply() writes in the background, and each call replaces whatever cookie was stored
        // before.
        editor.putString("Cookie", cookie).apply();
    }

    //获取Cookie
    String getCookie(Context context) {
        // Returns an empty string when no cookie has been saved yet, so the request header is
        // never given null from here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Cookie", "");
    }

    //json解析
    JSONObject parseJson(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

}
