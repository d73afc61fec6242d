/*
 * Calls the WebAppBridge that AppActivity registers on its WebView the way page scripts do, and
 * checks the toasts, scripts, dialogs and intents each call produces. Calls that show a dialog go
 * through fromPage, so they run on a thread of their own before the main looper is drained. The
 * download cases use the shared storage helpers, and started unwraps choosers so the inner share
 * or view intent is the one checked.
 */
package japp.co.in.j_app;

import static japp.co.in.j_app.AppActivityTest.click;
import static japp.co.in.j_app.AppActivityTest.downloads;
import static japp.co.in.j_app.AppActivityTest.grantStorage;
import static japp.co.in.j_app.AppActivityTest.idle;
import static japp.co.in.j_app.AppActivityTest.start;
import static japp.co.in.j_app.AppActivityTest.started;
import static japp.co.in.j_app.AppActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {

    //The interface the pages call, as AppActivity adds it to its WebView
    private static WebAppBridge bridge(AppActivity activity) {
        // The name must match the one AppActivity uses when adding the interface; any other name
        // gives null, and the first call then throws.
        return (WebAppBridge) web(activity).getJavascriptInterface("akpjpnpm2304");
    }

    //Calls the bridge as a page does, on a thread of the WebView's own, with no looper
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join waits until the call has finished; idle then runs what it posted to the main
        // looper, where dialogs are shown.
        thread.join();
        idle();
    }

    @Test
    public void toastAndClearingCalls() {
        AppActivity activity = start(null).get();
        bridge(activity).showToast("Saved");
        bridge(activity).clearLS();
        // idle runs what the calls posted to the main thread before the toast and the script are
        // read.
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // clearLS only evaluates localStorage.clear() and leaves the history alone, while
        // clearCache clears both the cache and the history.
        assertEquals("localStorage.clear();", web(activity).getLastEvaluatedJavascript());
        assertFalse(web(activity).wasClearHistoryCalled());
        bridge(activity).clearCache();
        idle();
        assertTrue(web(activity).wasClearCacheCalled() && web(activity).wasClearHistoryCalled());
    }

    @Test
    public void dialerBrowserAndMailOpenOtherApps() {
        AppActivity activity = start(null).get();
        // The number comes with its "tel:" scheme and becomes the dial intent's data unchanged.
        bridge(activity).callNumber("tel:9876543210");
        Intent dial = started(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());
        bridge(activity).openBrowser("https://shop.other.example/");
        assertEquals("https://shop.other.example/", started(activity).getDataString());
        // The given mailto address gets a fixed subject and body appended as query parameters.
        bridge(activity).openMail("mailto:owner@shop.other.example");
        Uri mail = started(activity).getData();
        assertEquals("mailto", mail.getScheme());
        assertTrue(mail.toString().startsWith("mailto:owner@shop.other.example?subject=Orbit Responds&body=Hello!"));
    }

    @Test
    public void newerVersionOffersTheUpdatePage() throws InterruptedException {
        final AppActivity activity = start(null).get();
        // The installed version code is 3, and an equal number from the page shows nothing, so
        // that call can run on the test thread.
        assertEquals(3, bridge(activity).getAppVersionCode());
        bridge(activity).checkVersion(3);
        assertNull(ShadowDialog.getLatestDialog());
        // A higher number shows the update dialog, and its positive button opens the update page
        // in another app.
        fromPage(() -> bridge(activity).checkVersion(4));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent update = started(activity);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://www.app-home.example/updateApp.html", update.getDataString());
    }

    @Test
    public void failSafeWithTheAppsKeyClosesTheScreen() throws InterruptedException {
        final AppActivity activity = start(null).get();
        // A key that doesn't match is ignored without any dialog.
        bridge(activity).failSafe("another-key");
        assertNull(ShadowDialog.getLatestDialog());
        // The matching key shows a dialog that can't be cancelled; confirming clears the WebView's
        // cache and history and finishes the activity.
        fromPage(() -> bridge(activity).failSafe("FAILSAFE_KEY_PLACEHOLDER"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(web(activity).wasClearCacheCalled() && web(activity).wasClearHistoryCalled());
    }

    @Test
    public void showMapMarksThePlaceOnTheMap() {
        AppActivity activity = start(null).get();
        // The title arrives percent-encoded and the coordinates arrive as strings. MapsActivity
        // shows the title as it receives it, so the bridge must decode it and put the coordinates
        // as double extras under the keys MapsActivity reads.
        bridge(activity).showMap("Town%20Hall", "19.8347", "75.8816");
        Intent intent = started(activity);
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        idle();
        // The map fragment's view here is a TextView listing the marker and the camera, which lets
        // the test read where onMapReady put them.
        TextView map = (TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("Marker: Town Hall at 19.8347, 75.8816\nCamera: 19.8347, 75.8816", map.getText().toString());
    }

    @Test
    public void shareCallsComposeTheirTexts() {
        AppActivity activity = start(null).get();
        String download = "\nhttps://www.app-home.example/download.html";
        // Each share call decodes its percent-encoded parts and joins them with newlines into one
        // text that ends with a download-page line. For example, the shop call gives a "Shop
        // name:" line followed by category, contact and address lines.
        bridge(activity).shareArticle("Rain%20today", "Roads%20closed", "https://www.contenthub.example/a/1");
        assertShared(activity, "An article worth reading...\n\nRain today\nRoads closed\nhttps://www.contenthub.example/a/1", download);
        bridge(activity).shareShop("Ram%20Stores", "Grocery", "12345", "Main%20Road");
        assertShared(activity, "Shop name: Ram Stores\nCategory: Grocery\nContact No: 12345\nAddress: Main Road", download);
        bridge(activity).shareService("Asha%20Patil", "Tutor", "67890");
        assertShared(activity, "Person: Asha Patil\nCategory: Tutor\nContact No: 67890", download);
        bridge(activity).shareGeneric("Park", "Open%20all%20day", "2%20km", "https://www.contenthub.example/p/3");
        assertShared(activity, "Park\n\nOpen all day\n2 km\nhttps://www.contenthub.example/p/3", download);
    }

    private static void assertShared(AppActivity activity, String... parts) {
        // Only that each part appears somewhere in the text is checked, not the exact text or the
        // order of the parts; the subject is fixed.
        Intent share = started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Orbit of Jalna", share.getStringExtra(Intent.EXTRA_SUBJECT));
        for (String part : parts) {
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(part));
        }
    }

    @Test
    public void openSettingsOpensTheSettingsScreen() {
        AppActivity activity = start(null).get();
        // openSettings must start the Settings screen.
        bridge(activity).openSettings();
        assertEquals(Settings.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void sharedImageIsDownloadedThenSharedOrSharedAtOnce() throws Exception {
        grantStorage();
        File downloads = downloads();
        AppActivity activity = start(null).get();
        // The image is fetched from the image host's shareable folder by file name, and the
        // download id goes to the static AppActivity.downloadId rather than the instance field
        // that web downloads use.
        bridge(activity).dasImag("offer7.jpg", "Big offer", "See the offer");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://www.image-host.example/admin2/ImageUploads/sharebleImages/offer7.jpg",
                shadowOf(shadowOf(manager).getRequest(AppActivity.downloadId)).getUri().toString());

        // The file must be in Downloads before the completion broadcast, so the receiver can share
        // it through FileProvider with the given text and subject.
        new File(downloads, "offer7.jpg").createNewFile();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppActivity.downloadId));
        idle();
        Intent share = started(activity);
        assertEquals("See the offer", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Big offer", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/jpeg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("japp.co.in.j_app.provider", image.getAuthority());

        //Already in Downloads: shared at once, not downloaded again
        bridge(activity).dasImag("offer7.jpg", "Big offer", "See the offer");
        share = started(activity);
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", share.getType());
        // The count stays at one request, because the second call found the file and enqueued
        // nothing.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void sharedImageNeedsStoragePermission() {
        AppActivity activity = start(null).get();
        // Without the storage grant the call only shows a toast and enqueues nothing; idle lets a
        // posted toast appear.
        bridge(activity).dasImag("offer8.jpg", "Big offer", "See the offer");
        idle();
        assertEquals("Cannot download. Please allow Storage permission", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
    }
}
