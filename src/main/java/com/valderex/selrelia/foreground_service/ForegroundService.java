/*
 * Moves the service into the foreground with a notification as soon as it is started, and stops
 * the service if that fails. On Android 8.0 and later it creates the silent, low-importance
 * "yzfpfservice" channel and shows a minimum-priority notification on it. Earlier versions use a
 * bare Notification and then start CancelNotificationService. Any exception leads to stopSelf, and
 * the Android 12 background-start refusal is logged on its own.
 */
package com.valderex.selrelia.foreground_service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.valderex.selrelia.R;

public class ForegroundService extends Service {
    private static final String TAG = "ForegroundService";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // later starts keep the first settings.
                NotificationChannel chan = new NotificationChannel("yzfpfservice", "service",
                        NotificationManager.IMPORTANCE_LOW);
                chan.setLightColor(Color.GREEN);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                chan.setSound(null, null); //不播放声音

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "yzfpfservice");
                Notification notification = builder
                        .setOngoing(false)
                        .setSmallIcon(R.mipmap.logo_fpf)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle("未来猪场Pro")
                        .setContentText("服务正在运行中...")
                        .setSilent(true)
                        .setCategory("service")
                        .build();

                // The id must be non-zero. Both branches use 10, so a later start replaces the
                // same notification.
                startForeground(10, notification);
            } else {
                startForeground(10, new Notification());
                // The companion service is started only on the pre-8.0 path.
                Intent intentIn = new Intent(this, CancelNotificationService.class);
                startService(intentIn);
            }
        } catch (Exception e) {
            Log.e(TAG, "App 启动前台服务失败: " + e.getMessage());
            
            // 检查是否是 Android 12+ 的前台服务限制错误
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                e instanceof ForegroundServiceStartNotAllowedException) {
                Log.e(TAG, "Android 12+ 前台服务限制：应用不在允许启动前台服务的状态");
                // 在这种情况下，只能停止服务，不再尝试启动前台服务
                Log.e(TAG, e.toString());
                stopSelf();
            } else {
                // 其他异常
                e.printStackTrace();
                stopSelf();
            }
        }
        // This line is also reached after a failure, so the default restart mode is returned even
        // when stopSelf was requested.
        return super.onStartCommand(intent, flags, startId);
    }
}
