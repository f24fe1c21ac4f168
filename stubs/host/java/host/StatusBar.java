// The phone's status bar for the console: "notifications" prints the notifications the app has posted
// (a foreground service's included), one line each: id, channel, title and text.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

public class StatusBar {

    static void print(String args) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            Console.out.println("<> notification " + posted.getId() + " channel " + n.getChannelId() + " \""
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }
}
