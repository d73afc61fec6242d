/*
 * Feeds FireBaseNotificationListener a RemoteMessage built from notification fields plus a "k1"
 * data value. It then checks the notification posted on the "News" channel and returns the intent
 * that tapping it would start. The tests start AppActivity with that intent to see which page the
 * key leads to and whether the cache is cleared first.
 */
package japp.co.in.j_app;

import static japp.co.in.j_app.AppActivityTest.app;
import static japp.co.in.j_app.AppActivityTest.start;
import static japp.co.in.j_app.AppActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FireBaseNotificationListenerTest {

    //Delivers a message to the service and returns the intent that tapping its notification starts
    private static Intent notify(String title, String body, String k1) {
        Bundle message = new Bundle();
        // RemoteMessage reads the entries prefixed "gcm.n." as its notification part; "k1" travels
        // as plain data and names the page.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        message.putString("k1", k1);
        // The service is created and onMessageReceived is called directly, so the notification
        // exists when this returns.
        Robolectric.buildService(FireBaseNotificationListener.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("News"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.getChannelId());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one wrapped in the notification's PendingIntent, which
        // AppActivity receives when the notification is tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationOpensThePageOfItsKey() {
        Intent earlier = notify("Help", "Questions", "faq");
        AppActivity.pageKey = null; //Tapped once the process that got the message has ended
        // The page is the app's base URL followed by the key, taken from the intent alone once
        // pageKey is cleared.
        assertEquals("https://www.contenthub.example/faq", web(start(earlier).get()).getLastLoadedUrl());
        AppActivity activity = start(notify("Market news", "Prices today", "news/42.jsp")).get();
        assertEquals("https://www.contenthub.example/news/42.jsp", web(activity).getLastLoadedUrl());
        // A plain key loads its page without clearing the cache.
        assertFalse(web(activity).wasClearCacheCalled());
    }

    @Test
    public void keyMarkedX4zqClearsTheCacheFirst() {
        // A key starting with "x4zq" loses that prefix in the URL and makes AppActivity clear the
        // cache before loading.
        AppActivity activity = start(notify("Update", "Fresh page", "x4zqnews/43.jsp")).get();
        assertEquals("https://www.contenthub.example/news/43.jsp", web(activity).getLastLoadedUrl());
        assertTrue(web(activity).wasClearCacheCalled());
    }
}
