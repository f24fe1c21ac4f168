package com.valderex.selrelia.foreground_service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ForegroundService below API 26: takes the foreground with the same notification id 10
 * and leaves it at once, which removes the blank notification, then stops itself.
 */
public class CancelNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10, new Notification());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
