/*
 * Downloads a URL to the app's external Download folder on a worker thread and reports back
 * through local broadcasts. onStartCommand checks the URL and network type, and startDownload
 * reads the file size, sends download_start, then streams the body to disk. Progress, success and
 * failure go as messages to progressHandler, which on the main thread updates the notification,
 * sends download_status, download_success or download_failure, opens the installer for APK files
 * and stops the service for that start id. The worker writes contentLength, fileName and
 * connection, which the handler and onDestroy read.
 */
package com.ralnodor.netutils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class DownloadService extends Service {
    private Context context = null;
    private int resId = 0;
    private LocalBroadcastManager broadcastManager;
    private HttpURLConnection connection = null;
    private int contentLength = 0;
    private String fileName = "";
    /**
     * Codes: 1 = progress, 2 = finished, anything else = failure; arg1 carries bytes written, arg2
     * the start id, obj the file path or URL.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    int length = message.arg1;
                    DecimalFormat df = new DecimalFormat("#.##");
                    // DecimalFormat "#.##" drops trailing zeros, e.g. 1048576 of 2621440 bytes
                    // shows "进度：1MB/2.5MB".
                    String str = "进度：" + df.format(length / 1024d / 1024d) + "MB/" + df.format(contentLength / 1024d / 1024d) + "MB";
                    if (resId != 0)
                        NotificationHelper.getInstance(context).showNotification(context, 250, fileName + "下载中...", fileName, str, resId, true, contentLength, length);
                    Intent intent = new Intent("download_status");
                    intent.putExtra("length", length);
                    broadcastManager.sendBroadcast(intent);
                    break;
                case 2:
                    String path = (String) message.obj;
                    //判断文件类型
                    if (path.indexOf(".apk") != -1)
                        //安装包
                        context.startActivity(createInstallIntent(path));
                    Intent i = new Intent("download_success");
                    i.putExtra("path", path);
                    broadcastManager.sendBroadcast(i);
                    // stopSelf(startId) stops the service only if no newer start request has
                    // arrived since.
                    stopSelf(message.arg2);
                    break;
                default:
                    broadcastManager.sendBroadcast(new Intent("download_failure"));
                    stopSelf(message.arg2);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Disconnects the connection the worker stored in the field, e.g. when DownloadController
        // calls stopService on cancel.
        NotificationHelper.getInstance(context).cancel(250);
        try {
            if (connection != null)
                connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These fields are shared by all start requests; each new start overwrites resId, and its
        // download overwrites fileName and contentLength.
        context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // START_STICKY restarts can deliver a null intent; an empty one makes the URL null, which
        // is reported as a failure.
        if (intent == null) intent = new Intent();
        String originalUrl = intent.getStringExtra("url");
        resId = intent.getIntExtra("resId", 0);
        if (originalUrl == null || originalUrl.length() == 0) {
            postMessage(3, originalUrl, 0, startId);
            return Service.START_STICKY;
        }
        // 0 and -1 are treated as no connection; 1 and 2 start the download; any other value posts
        // no message and leaves the service running.
        switch (NetBase.getNetworkType(context)) {
            case 0:
            case -1:
                Toast.makeText(context, "网络连接失败，请检查你的网络！", Toast.LENGTH_SHORT).show();
                postMessage(3, "", 0, startId);
                break;
            case 1:
            case 2:
                startDownload(context, originalUrl, startId);
                break;
        }
        return Service.START_STICKY;
    }

    /**
     * Routing through the handler moves broadcasts, notifications and stopSelf from the worker
     * thread to the main thread.
     */
    private void postMessage(int what, String obj, int arg1, int startId) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = startId;
        progressHandler.sendMessage(msg);
    }

    private void startDownload(final Context context, final String originalUrl, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                // E.g. for package p this is <external storage>/Android/data/p/files/Download,
                // created on first use.
                String path = Environment.getExternalStorageDirectory()
                        + "/Android/data/" + context.getPackageName()
                        + "/files/" + Environment.DIRECTORY_DOWNLOADS;
                File fileParent = new File(path);
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                int startPosition = 0;
                // The name is everything after the last '/', including any query string; a URL
                // ending in '/' gives an empty name, so the path is the folder itself, opening it
                // fails, and a failure is posted.
                fileName = originalUrl.substring(originalUrl.lastIndexOf("/") + 1);
                final String filePath = path + "/" + fileName;
                InputStream input = null;
                HttpURLConnection connection = null;
                RandomAccessFile oSavedFile = null;
                try {
                    int bufferSize = 1024 * 4;
                    byte[] buffer = new byte[bufferSize];
                    URL url = new URL(originalUrl);
                    // This first request only reads Content-Length for download_start; the body is
                    // fetched on a second connection.
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setConnectTimeout(1000 * 5);
                    conn.setRequestMethod("GET");
                    contentLength = conn.getContentLength();
                    conn.disconnect();
                    Intent intent = new Intent("download_start");
                    intent.putExtra("size", contentLength);
                    broadcastManager.sendBroadcast(intent);
                    // Stored in the field as well, so onDestroy can disconnect it while the loop
                    // is reading.
                    connection = DownloadService.this.connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    // 开始位置
                    String sProperty = "bytes=" + startPosition + "-";
                    connection.setRequestProperty("Range", sProperty);
                    // "rwd" writes each block's content synchronously to storage.
                    oSavedFile = new RandomAccessFile(filePath, "rwd");
                    oSavedFile.setLength(startPosition);
                    oSavedFile.seek(startPosition);
                    input = connection.getInputStream();
                    int length = startPosition;
                    int readLen = 0;
                    int per = 0;
                    while ((readLen = input.read(buffer)) != -1) {
                        oSavedFile.write(buffer, 0, readLen);
                        length += readLen;
                        // per is checked before it is incremented, so the first progress message
                        // follows the 88th read and later ones follow every 87th read, about 356
                        // KB apart when reads fill the 4 KB buffer.
                        if (per >= 87) {
                            postMessage(1, originalUrl, length, startId);
                            per = 0;
                        }
                        per++;
                    }
                    postMessage(2, filePath, length, startId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a bad URL, an I/O error or a read timeout, posts
                    // code 3, which the handler broadcasts as download_failure.
                    postMessage(3, originalUrl, 0, startId);
                } finally {
                    try {
                        if (input != null)
                            input.close();
                        if (oSavedFile != null)
                            oSavedFile.close();
                        if (connection != null)
                            connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private Intent createInstallIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A Service is not an Activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        return intent;
    }
}
