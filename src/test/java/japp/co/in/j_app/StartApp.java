/*
 * Resolves the package's launch intent, loads the activity class it names and builds that activity
 * through its full start-up with the same intent. After running the main looper dry, it prints the
 * launcher's class name with the WebView's last loaded URL and the latest toast text, and asserts
 * nothing.
 */
package japp.co.in.j_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the app the way a launcher does, under Robolectric (the app's host here), and prints what the
// screen shows. It is the README's start command, not part of the test suite.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The unchecked cast relies on the launch entry naming an Activity subclass.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the launcher's layout contains R.id.jappview.
        WebView webView = activity.findViewById(R.id.jappview);
        System.out.println("Screen: " + launcher.getSimpleName() + " shows " + shadowOf(webView).getLastLoadedUrl());
        // String concatenation prints "null" when no toast has been shown.
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
