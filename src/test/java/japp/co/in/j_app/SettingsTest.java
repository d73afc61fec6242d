/*
 * Checks that Settings' buttons open the matching InfoActivity pages and that InfoActivity shows
 * its own error page on a failed load. It also checks that the location spinner stores its choice
 * where AppActivity's home page and the next Settings screen pick it up. Each page check builds a
 * real InfoActivity from the intent Settings started.
 */
package japp.co.in.j_app;

import static japp.co.in.j_app.AppActivityTest.app;
import static japp.co.in.j_app.AppActivityTest.idle;
import static japp.co.in.j_app.AppActivityTest.start;
import static japp.co.in.j_app.AppActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static WebView infoView(Intent intent) {
        // Runs the intent through a full InfoActivity start-up and returns its WebView, so the
        // loaded URL can be read.
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get().findViewById(R.id.info_view);
    }

    @Test
    public void entriesOpenTheirInfoPages() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Assumes the spinner and the entry buttons share one LinearLayout.
        LinearLayout screen = (LinearLayout) settings.findViewById(R.id.location).getParent();
        String[][] pages = {{"About", "file:///android_asset/aboutUs2.html"},
                {"Help", "https://www.infopages.example/appdata/help.html"},
                {"Privacy policy", "https://www.infopages.example/appdata/privacyPolicy.html"},
                {"Terms & conditions", "https://www.infopages.example/appdata/tandc.html"}};
        for (int i = 0; i < pages.length; i++) {
            // The buttons are expected right after the first child, in the order of the table, so
            // reordering the layout breaks this loop.
            Button entry = (Button) screen.getChildAt(i + 1);
            assertEquals(pages[i][0], entry.getText().toString());
            entry.performClick();
            // The click must start InfoActivity, which must then load the page listed for that
            // label: one bundled asset and three remote pages.
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(pages[i][1], shadowOf(infoView(intent)).getLastLoadedUrl());
        }
    }

    @Test
    public void failedInfoPageShowsTheErrorPage() {
        WebView view = infoView(new Intent().putExtra("INNFO_KEY", "HELP"));
        // A failed load in InfoActivity loads its own bundled error page, not the one AppActivity
        // uses.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "no network", "https://www.infopages.example/appdata/help.html");
        assertEquals("file:///android_asset/error2.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void chosenLocationIsShownAndLoadsItsHomePage() {
        Spinner location = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.location);
        // With nothing stored, the default code "al" shows as the first entry's label.
        assertEquals("All areas", location.getSelectedItem());
        // Selecting position 1 and idling delivers onItemSelected, which stores "jalna" in both
        // the preference and the static field.
        location.setSelection(1);
        idle();
        assertEquals("jalna", app().getSharedPreferences("loc", Context.MODE_PRIVATE).getString("loc", null));
        assertEquals("jalna", AppActivity.locale);
        // The next AppActivity start builds its home URL from that code.
        assertEquals("https://www.contenthub.example/tpzq2.jsp?loc=jalna", web(start(null).get()).getLastLoadedUrl());
        location = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.location);
        // A fresh Settings screen reads the stored code back and selects the matching label.
        assertEquals("Jalna", location.getSelectedItem());
    }
}
