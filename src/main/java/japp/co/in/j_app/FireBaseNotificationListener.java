/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that opens
 * AppActivity on the page named by the message's "k1" data field. onMessageReceived pulls out the
 * title, body and key. showNotification then stores the key in AppActivity.pageKey, makes sure the
 * "News" channel exists, and posts the notification with an intent carrying the key as the pageKey
 * extra.
 */
package japp.co.in.j_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireBaseNotificationListener extends FirebaseMessagingService {
    public final String channelId = "News";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The key travels as the pageKey extra, which AppActivity.onCreate turns into a page path.
        String key = remoteMessage.getData().get("k1");
        showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), key);
    }

    public void showNotification(String title, String body, String key) {
        AppActivity.pageKey = key;
        createNotificationChannel();
        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("pageKey", key);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
        // replaced by each message, so tapping opens the newest key.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notificationicon2))
                .setSmallIcon(R.drawable.notificationicon2)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notif = mBuilder.build();
        // A fixed notification id 0 means each message replaces the previous notification instead
        // of adding another.
        notificationManager.notify(0, notif);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id doubles as the visible name; creating an already-existing channel
            // again only updates its name and description.
            NotificationChannel channel = new NotificationChannel(this.channelId, this.channelId, importance);
            channel.setDescription("Get latest news update around you");
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

    }
}
