/*
 * Promotes itself to a foreground service on every start, using a high-importance notification.
 * The builder is filled in first. On Android 8.0 and later a channel is then created and assigned
 * before startForeground is called with id 1024.
 */
package com.valderex.selrelia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.valderex.selrelia.R;

public class DemoForeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);

        Context context = getApplicationContext();

        // On API 26 and above, the channel "selrelia" set here is replaced by the channel created
        // below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "selrelia")
                .setAutoCancel(true);

        builder.setContentText("正在运行中...");
        builder.setContentTitle("未来猪场Pro");
        builder.setSmallIcon(R.mipmap.logo_fpf);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        // On 8.0 and later, sound, vibration and lights come from the channel, so these defaults
        // only affect older versions.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = null;
            // The timestamp makes the id different on each call, so every start on 8.0 and later
            // registers another channel instead of reusing one. Each channel gets IMPORTANCE_HIGH
            // and the app name as its label.
            String channelId = "channelId" + System.currentTimeMillis();
            notificationChannel = new NotificationChannel(channelId,
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        // No tap action is attached to the notification.
        builder.setContentIntent(null);
        //加入通知
        startForeground(1024,builder.build());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification once the service is gone.
        stopForeground(true);
    }

}
