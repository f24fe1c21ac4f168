/*
 * Keeps itself running in the foreground. Each onStartCommand creates the "fpf_channel_id" channel
 * where the platform needs one and posts a default-priority notification with id 1. It also asks
 * the system to restart it after it is killed.
 */
package com.valderex.selrelia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.valderex.selrelia.R;

public class MyForegroundService extends Service {
    /**
     * Non-zero, as startForeground requires, so repeated starts replace the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyForegroundService", "onCreate ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        Log.d("MyForegroundService", "onStartCommand ");
        startForegroundService();
        // START_STICKY makes the system recreate the service after killing it, and onStartCommand
        // is then called again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is removed before super.onDestroy runs.
        stopForeground(true);
        Log.d("MyForegroundService", "onDestroy ");
        super.onDestroy();
    }

    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fpf_channel_id", "未来猪场Pro", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Before 8.0, NotificationCompat ignores the channel id, so the same builder serves both
        // cases.
        Notification notification = new NotificationCompat.Builder(this, "fpf_channel_id")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("未来猪场Pro")
                .setContentText("服务正在运行中...")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
