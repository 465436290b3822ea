/*
 * Builds the minimal notification that a service must show while it runs in the foreground. It
 * first registers a minimum-importance channel and then makes a notification on that channel with
 * only the app icon. The channel and builder calls need API 26, and both callers check for Android
 * O before they use this class.
 */
package jaltano.motodisplayhandwave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class ForegroundNotifier {

    Context context;

    public ForegroundNotifier(Context context) {
        this.context = context;
    }

    Notification buildForegroundNotification() {
        String CHANNEL_ID = "Services (Deactivate this)";
        String channelName = "Services (Deactivate this)";

        // Registers the channel before the notification that names it is built; re-registering the
        // same ID keeps one channel.
        createChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        return buildNotification(CHANNEL_ID);
    }

    Notification buildNotification(String CHANNEL_ID) {
        return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.icon).build();
    }

    void createChannel(String CHANNEL_ID, String channelName, int importance) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
