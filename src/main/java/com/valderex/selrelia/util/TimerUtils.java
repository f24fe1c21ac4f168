/*
 * Runs one task repeatedly at a fixed rate on a java.util.Timer background thread. A running flag
 * guards start and stop, so a second start before a stop is ignored.
 */
package com.valderex.selrelia.util;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {
    private Timer timer;
    private TimerTask timerTask;
    private boolean isRunning;

    public TimerUtils() {
        timer = new Timer();
        isRunning = false;
    }

    public void startTimer(long delay, long period, final Runnable task) {
        if (!isRunning) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // 在这里执行您想要定时任务
                    task.run();
                }
            };
            timer.scheduleAtFixedRate(timerTask, delay, period);
            isRunning = true;
            System.out.println("定时器已启动");
        }
    }

    public void stopTimer() {
        if (isRunning) {
            // Only the task is cancelled and the same Timer is kept, so a later startTimer
            // schedules a new task on it.
            timerTask.cancel();
            isRunning = false;
            System.out.println("定时器已停止");
        }
    }
}
