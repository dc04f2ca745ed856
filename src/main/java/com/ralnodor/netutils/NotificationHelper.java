/*
 * A process-wide singleton around the system NotificationManager. It posts ongoing notifications
 * with a title, text, ticker and an optional progress bar, and cancels them by id. The first
 * context passed to getInstance supplies the manager that all later calls use.
 */
package com.ralnodor.netutils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.NotificationCompat;

/**
 * 通知管理的帮助类
 */
public class NotificationHelper {

    /**
     * Created lazily and never replaced, so it keeps the manager from the first context it was
     * given.
     */
    private static NotificationHelper instance;
    private NotificationManager manager;

    /**
     * Private, so getInstance is the only way to create the helper.
     */
    private NotificationHelper(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Later contexts passed here are ignored once the instance exists.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * Removes the notification posted with the same id, for example one whose progress has
     * finished.
     */
    public void cancel(int notificationId) {
        manager.cancel(notificationId);
    }

    /**
     * 显示通知
     */
    public void showNotification(Context context, int notificationId, String text, String title, String ticker, int smallIconResourceId, boolean hasProgress, int max, int progress) {
        // Posting again with the same id updates the existing notification, which is how progress
        // changes are shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //设置小图标
        builder.setSmallIcon(smallIconResourceId);
        //设置标题
        builder.setContentTitle(title);
        //设置显示内容
        builder.setContentText(text);
        //设置通知栏标题
        builder.setTicker(ticker);
        //设置进度
        if (hasProgress) {
            // The false flag makes the bar determinate, so progress is shown as a fraction of max,
            // for example 30 of 100 as 30 percent.
            builder.setProgress(max, progress, false);
        }
        //点击后不自动删除通知
        builder.setAutoCancel(false);
        //禁止左右滑动
        builder.setOngoing(true);
        //设置通知点击行为
        PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(intent);
        //发送消息
        manager.notify(notificationId, builder.build());
    }
}
