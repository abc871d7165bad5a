/*
 * Keeps the app running as a foreground service: each start command builds an ongoing,
 * low-priority notification with the app's icon and label and calls startForeground with it. On
 * Android 8 and later the notification first needs its channel, which is made once and reused on
 * later starts. onBind gives null, so the service is only started and stopped, never bound.
 */
package com.galmeza.xinque;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 前台服务：启动后立即以通知（ID 1，clearNotificationBar 保留的 ID）进入前台
 */
public class ForegroundService extends Service {
    public static final String CHANNEL_ID = "foreground_service";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ForegroundService", "onStartCommand: 进入前台");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 渠道不存在时创建
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "前台服务", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        Notification notification = builder
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("前台服务运行中")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY makes the system recreate the service after killing it; the intent, which
        // may then be null, is never read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
