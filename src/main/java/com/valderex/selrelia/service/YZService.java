/*
 * Watches whether the app's main process is still alive and, if it is not, kills the app's other
 * processes. onCreate starts a Timer that posts checkMainProcess onto the handler after 5 seconds
 * and then every interval milliseconds, and onDestroy cancels both. The main process is the one
 * named exactly like the package. When it is missing, processes named with ":unimp" after the
 * package are killed first, then every remaining process whose name starts with the package name.
 */
package com.valderex.selrelia.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class YZService extends Service {
    private String TAG = "YZService";
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Period in milliseconds between checks, counted after the 5000 ms initial delay.
     */
    private int interval = 1000;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate on the service's main thread, so each check runs there and not on the
        // Timer's thread.
        handler = new Handler();
        startTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void startTimer() {
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkMainProcess();
                    }
                });
            }
        };

        // schedule uses fixed delay, so each run is timed from the previous run's actual start and
        // a late run pushes later ones back.
        timer.schedule(timerTask, 5000, interval);
    }

    private void stopTimer() {
        if (timer != null) {
            // The Timer is cancelled to stop future runs. The task is cancelled too, and both
            // fields are cleared so a second call does nothing.
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void checkMainProcess() {

        String packageName = getPackageName();
        //返回一系列当前运行进程的列表。如果没有进程正在运行，将返回null列表。
        List<ActivityManager.RunningAppProcessInfo> allAppProcessList =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        boolean isMainProcessAlive = false;
        // Example: for package "a.b" with processes "a.b:unimp1" and "a.b:push" but no "a.b", the
        // main process is treated as dead.
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : allAppProcessList) {
            if (appProcessInfo.processName.equals(packageName)) {
                isMainProcessAlive = true;
                Log.d(TAG, "应用程序进程,存活");
                break;
            }
        }
        if (!isMainProcessAlive) {
            Log.d(TAG, "应用程序进程,不存活.");
            // 先杀死 unimp 子进程
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : allAppProcessList) {
                Log.d(TAG, "processName = " + appProcessInfo.processName);
                // Sub-processes with ":unimp" after the package name are killed before the rest.
                if (appProcessInfo.processName.startsWith(packageName + ":unimp") &&
                        !appProcessInfo.processName.equals(packageName)) {
                    //获取该进程号
                    int pid = appProcessInfo.pid;
                    //杀死该进程
                    Log.d(TAG, "checkMainProcess unimp killProcess processName = " + appProcessInfo.processName);
                    Process.killProcess(pid);
                }
            }
            // 遍历进程列表
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : allAppProcessList) {
                Log.d(TAG, "processName = " + appProcessInfo.processName);
                //找到要杀死的服务名称。因为在定义服务的时候，进程名称为 xxx:param  所以这里要找到该字段
                if (appProcessInfo.processName.startsWith(packageName) &&
                        !appProcessInfo.processName.equals(packageName)) {
                    //获取该进程号
                    int pid = appProcessInfo.pid;
                    //杀死该进程
                    Log.d(TAG, "checkMainProcess killProcess processName = " + appProcessInfo.processName);
                    Process.killProcess(pid);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restarts the timer through onCreate.
        return Service.START_STICKY;

    }
}
