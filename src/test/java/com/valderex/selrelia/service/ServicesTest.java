/*
 * Starts the app's services under Robolectric. The first test checks that two foreground services
 * post their notifications, one with id 1024 and one on channel "fpf_channel_id", and that
 * MyForegroundService returns START_STICKY. The second fills the activity manager's process list
 * with two of the app's processes and one foreign one, creates YZService, waits, and then checks
 * which pids were killed.
 */
package com.valderex.selrelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** N3: the two foreground services show their notifications when started. */
    @Test
    public void foregroundServicesShowTheirNotifications() {
        ServiceController<DemoForeService> demo = Robolectric.buildService(DemoForeService.class).create().startCommand(0, 1);
        MyForegroundService my = Robolectric.buildService(MyForegroundService.class).create().get();

        // Called directly with a null intent, so the service must cope without one and still
        // return START_STICKY.
        assertEquals(Service.START_STICKY, my.onStartCommand(null, 0, 1));
        assertEquals(1024, shadowOf(demo.get()).getLastForegroundNotificationId());
        assertEquals("fpf_channel_id", shadowOf(my).getLastForegroundNotification().getChannelId());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, null);
    }

    /** N3: YZService, once the main process is gone, kills the app's other processes and leaves others' alone. */
    @Test
    public void yzServiceKillsTheAppsProcessesWhenTheMainOneIsGone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Both of the app's entries carry a suffix, and none is named plainly after the package,
        // so the list has no main process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(
                process(pkg + ":unimp0", 9101), process(pkg + ":yzservice", 9102), process("other.app", 9103)));

        ServiceController<YZService> service = Robolectric.buildService(YZService.class).create();
        // Waits 5.3 seconds of real time and then idles the main looper, so work the service has
        // scheduled can run.
        Thread.sleep(5300);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        assertTrue(ShadowProcess.wasKilled(9101));
        assertTrue(ShadowProcess.wasKilled(9102));
        // The process named after another package must survive.
        assertFalse(ShadowProcess.wasKilled(9103));
    }
}
