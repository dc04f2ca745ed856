package com.ralnodor.unblockmusicpro;

import android.app.Notification;
import android.content.Context;

/**
 * 通知构建，交给 Android 自带的 Notification.Builder
 */
public class NotificationSupport {

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
