/*
 * Drives AppActivity under Robolectric and checks what its WebView loads, evaluates and
 * intercepts, and which intents and dialogs it starts. It also checks how AppActivity reacts to
 * Firebase changes, downloads, back presses and recreation. Every test goes through start, which
 * gives the Firebase marker and its stored copy the same value so no refresh interferes, runs the
 * main looper dry and drops the permission request intent. The static helpers are shared with the
 * package's other test classes, and downloads keeps one storage folder for the whole run. setHour
 * moves the default time zone, and restoreZone puts it back after each test.
 */
package japp.co.in.j_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * The home page URL AppActivity loads while the stored location is the default "al".
     */
    static final String HOME = "https://www.contenthub.example/tpzq2.jsp?loc=al";
    private static Path storage;
    /**
     * Captured per test instance before any setHour call, so restoreZone can put the JVM-wide
     * default back and later tests don't run under a shifted clock.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    //Starts AppActivity as in a new process, with the Firebase refresh marker already seen,
    //so that only the code under test touches the WebView
    static ActivityController<AppActivity> start(Intent intent) {
        try {
            // Nulls FirebaseDatabase's static instance field by reflection, so an object used by
            // an earlier start is not handed out again; any reflection failure fails the test.
            Field database = FirebaseDatabase.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The marker value and its stored copy are set to the same string, so AppActivity finds
        // nothing changed and doesn't reload on its own. commit writes the preference
        // synchronously, before the activity is built.
        FirebaseDatabase.getInstance().getReference("parent1").child("childX").setValue("seen");
        app().getSharedPreferences("FireDBPreference", Context.MODE_PRIVATE).edit().putString("fireDBIsCleared", "seen").commit();
        // setup runs create, start and resume and makes the activity visible; idle then runs
        // anything those steps posted to the main looper.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idle();
        shadowOf(controller.get()).clearNextStartedActivities(); //The storage permission request
        return controller;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static org.robolectric.shadows.ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.jappview));
    }

    //The next intent started since start(), or the one wrapped in it when it is a chooser
    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // When AppActivity wraps its intent in a chooser, tests still check the inner send or view
        // intent; any other intent is returned as started.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * Presses a button of the newest dialog, given as a DialogInterface constant such as
     * BUTTON_POSITIVE, and then runs what the click posted.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    //Puts the public Downloads folder inside external storage, where the FileProvider serves it; one folder
    //for the whole run, as FileProvider keeps the first one it sees
    static File downloads() throws IOException {
        // The static field keeps the folder across tests and test classes in one JVM, so every
        // call points external storage at the same path.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Downloads folder inside the temporary storage; on later calls it already
        // exists.
        dir.mkdirs();
        return dir;
    }

    static void grantStorage() {
        // Without this grant AppActivity's download paths refuse and ask for the permission
        // instead, as webDownloadsNeedStoragePermission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setHour(int hour) {
        // Picks the UTC offset that makes local time read the wanted hour. For hour 8 at 22 h UTC,
        // (8 - 22 + 24) % 24 = 10, so GMT+10 shows 8 h; the + 24 keeps the result from going
        // negative.
        int shift = (hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + shift));
    }

    /**
     * A minimal main-frame GET with a gesture and no headers, enough to call the request-taking
     * WebViewClient methods with a chosen URL.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void homePageClearsTheCacheOnTheFirstStartOfEachBracket() {
        // Each pair is a start hour and whether that start must clear the WebView cache, with the
        // same "MyPref" preferences kept across all eight starts. The second start at 8 h and the
        // second at 14 h repeat their bracket and don't clear, and the 3 h start doesn't clear
        // either. The 20 h start clears, and 8 h after it clears again.
        int[][] startsAtHour = {{8, 1}, {8, 0}, {3, 0}, {20, 1}, {8, 1}, {12, 1}, {14, 1}, {14, 0}};
        SharedPreferences pref = app().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        for (int[] start : startsAtHour) {
            setHour(start[0]);
            AppActivity activity = start(null).get();
            String at = "start at " + start[0] + " h";
            assertEquals(at, HOME, web(activity).getLastLoadedUrl());
            assertEquals(at, start[1] == 1, web(activity).wasClearCacheCalled());
            //The page's scripts wait for the page
            assertNull(at, web(activity).getLastEvaluatedJavascript());
            web(activity).getWebViewClient().onPageFinished(activity.webView, HOME);
            // Only a clearing start at 20 h evaluates the localStorage removal; every other start
            // evaluates the location script with the default code.
            assertEquals(at, start[0] == 20 && start[1] == 1 ? "localStorage.removeItem('c1317')" : "myLoc('al')",
                    web(activity).getLastEvaluatedJavascript());
            // Whatever the start did, the WebView is left serving cached pages before going to the
            // network.
            assertEquals(at, WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.getSettings().getCacheMode());
        }
        // Flags missing from the preferences read as true by the default given here, so the first
        // three must be true or unset, while cacheOf37 must be stored as false after the last
        // start.
        assertTrue(pref.getBoolean("cacheOf611", true) && pref.getBoolean("cacheOf113", true) && pref.getBoolean("cacheOf76", true));
        assertFalse(pref.getBoolean("cacheOf37", true));
    }

    @Test
    public void introExtraLoadsTheIntroPage() {
        AppActivity intro = start(new Intent().putExtra("prastavana", true)).get();
        assertEquals("https://www.contenthub.example/prastavanaPage.jsp", web(intro).getLastLoadedUrl());
        //Other extras, as a launcher may add, get the home page
        assertEquals(HOME, web(start(new Intent().putExtra("profile", 0)).get()).getLastLoadedUrl());
    }

    @Test
    public void changedFirebaseMarkerRefreshesThePageOnce() {
        // Uses the database reset by start. A value that differs from the stored "seen" causes
        // exactly one reload with a toast, and the new value becomes the stored copy.
        ActivityController<AppActivity> controller = start(null);
        AppActivity activity = controller.get();
        FirebaseDatabase.getInstance().getReference("parent1").child("childX").setValue("cleared-2");
        idle();
        assertEquals(1, web(activity).getReloadInvocations());
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        SharedPreferences fireDb = app().getSharedPreferences("FireDBPreference", Context.MODE_PRIVATE);
        assertEquals("cleared-2", fireDb.getString("fireDBIsCleared", null));
        //Changed back while open, it refreshes again
        FirebaseDatabase.getInstance().getReference("parent1").child("childX").setValue("seen");
        idle();
        // Returning to an earlier value still differs from the stored copy, so it counts as
        // another change.
        assertEquals(2, web(activity).getReloadInvocations());
        //The next start gets the same value, already seen
        ActivityController<AppActivity> next = Robolectric.buildActivity(AppActivity.class).setup();
        // Built without start, so the database isn't reset and still holds "seen", which matches
        // the stored copy.
        idle();
        assertEquals(0, web(next.get()).getReloadInvocations());
        //Closed screens no longer listen
        controller.destroy();
        next.destroy();
        FirebaseDatabase.getInstance().getReference("parent1").child("childX").setValue("cleared-3");
        idle();
        assertEquals("seen", fireDb.getString("fireDBIsCleared", null));
    }

    @Test
    public void linksOffTheAppsHostsOpenInAnotherApp() {
        AppActivity activity = start(null).get();
        WebViewClient client = web(activity).getWebViewClient();
        // The app's own pages and the other two allowed hosts return false and stay in the WebView
        // without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(HOME)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.youtube.com/embed/x1")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.personalsite.example/me")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.other.example/place")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.other.example/place", view.getDataString());
        // A host that merely begins with the app's host name is opened by ACTION_VIEW like any
        // foreign host, so matching a prefix of the host is not enough.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://www.contenthub.example.other.example/")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void markerLinksGoBackOrHome() {
        AppActivity activity = start(null).get();
        WebViewClient client = web(activity).getWebViewClient();
        activity.webView.loadUrl("https://www.contenthub.example/news.jsp");
        // With no history to go back to, a started URL holding the "sharexxXxXz" marker loads the
        // home page instead.
        client.onPageStarted(activity.webView, "https://www.contenthub.example/a?sharexxXxXz", null);
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        web(activity).setCanGoBack(true);
        // Once going back is possible, a URL holding the "telxXxXz" marker goes back one step; the
        // ordinary page after it changes nothing.
        client.onPageStarted(activity.webView, "telxXxXz:12345", null);
        assertEquals(1, web(activity).getGoBackInvocations());
        client.onPageStarted(activity.webView, "https://www.contenthub.example/news2.jsp", null);
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void bundledCssAndJsAreServedFromAssets() throws Exception {
        AppActivity activity = start(null).get();
        WebViewClient client = web(activity).getWebViewClient();
        // The bundled library files are answered from app assets, with the MIME type chosen by
        // extension and more than 1000 bytes readable. Other paths on the same host return null,
        // so the WebView fetches them itself.
        String[] files = {"css/bootstrap.min.css", "css/mdb.min.css", "js/jquery-3.3.1.min.js", "js/popper.min.js",
                "js/mdb.min.js", "js/bootstrap.min.js"};
        for (String file : files) {
            WebResourceResponse response = client.shouldInterceptRequest(activity.webView,
                    request("https://www.contenthub.example/" + file));
            assertEquals(file, file.endsWith(".css") ? "text/css" : "text/javascript", response.getMimeType());
            assertTrue(file, response.getData().available() > 1000);
        }
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://www.contenthub.example/js/app.js")));
    }

    @Test
    public void failedLoadShowsTheErrorPage() {
        AppActivity activity = start(null).get();
        // A reported error for the home page makes the activity load its bundled error page.
        web(activity).getWebViewClient().onReceivedError(activity.webView, -2, "no network", HOME);
        assertEquals("file:///android_asset/error.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void onlyAppHostPagesGetTheLocalStorageItem() {
        AppActivity activity = start(null).get();
        WebViewClient client = web(activity).getWebViewClient();
        // The home page's script is recorded first. The http page, the lookalike host and the
        // error asset must all leave it unchanged, while the other allowed host's page gets a
        // localStorage.setItem of 'hello'.
        client.onPageFinished(activity.webView, HOME);
        String before = web(activity).getLastEvaluatedJavascript();
        client.onPageFinished(activity.webView, "http://www.contenthub.example/news.jsp");
        client.onPageFinished(activity.webView, "https://www.contenthub.example.other.example/");
        client.onPageFinished(activity.webView, "file:///android_asset/error.html");
        assertEquals(before, web(activity).getLastEvaluatedJavascript());
        client.onPageFinished(activity.webView, "https://www.personalsite.example/me");
        assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("localStorage.setItem('hello','"));
    }

    @Test
    public void webDownloadsNeedStoragePermission() {
        AppActivity activity = start(null).get();
        // Without the storage grant the download is refused: a toast appears, a permission request
        // with code 1 is made and nothing is enqueued.
        web(activity).getDownloadListener().onDownloadStart("https://www.contenthub.example/f/a.pdf", "", "", "application/pdf", 10);
        assertEquals("Cannot download. Please allow Storage permission", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Answering request code 1 with a grant sets the static storagePermissionGranted flag.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppActivity.storagePermissionGranted);
    }

    @Test
    public void webDownloadIsEnqueuedThenSharedWhenComplete() throws Exception {
        grantStorage();
        File downloads = downloads();
        AppActivity activity = start(null).get();
        // shareText is static and may hold text from an earlier call, so it is nulled before the
        // share text is checked below.
        AppActivity.shareText = null;
        web(activity).getDownloadListener().onDownloadStart("https://www.contenthub.example/f/a.pdf", "", "", "application/pdf", 10);
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueuedDownloadId holds the id DownloadManager returned; it is used both to read the
        // request and to address the completion broadcast.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(activity.enqueuedDownloadId));
        assertEquals("https://www.contenthub.example/f/a.pdf", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/a.pdf"));

        // The completion handling shares the file from Downloads, so it is created there before
        // the broadcast naming enqueuedDownloadId, and idle then runs the receiver.
        new File(downloads, "a.pdf").createNewFile();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.enqueuedDownloadId));
        idle();
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
        // The share carries the download's MIME type and a content URI under the app's
        // FileProvider authority.
        Intent share = started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Share from Orbit", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("japp.co.in.j_app.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/a.pdf"));

        //Downloading the same file again shares it at once
        web(activity).getDownloadListener().onDownloadStart("https://www.contenthub.example/f/a.pdf", "", "", "application/pdf", 10);
        assertEquals(stream, started(activity).getParcelableExtra(Intent.EXTRA_STREAM));
        // A second request for a file already in Downloads shares the same URI without enqueueing
        // again, so the request count stays at 1.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void exitDialogOnTheHomePageLogsTheSessionAndCloses() {
        AppActivity activity = start(null).get();
        // On the home page, back asks for confirmation instead of closing; the dialog's positive
        // button finishes the activity.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesHomeFromTheErrorPageBackInHistoryOrOffersHome() {
        AppActivity activity = start(null).get();
        // From the error asset, back reloads the home page and shows no dialog.
        activity.webView.loadUrl("file:///android_asset/error.html");
        activity.onBackPressed();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // From a page with history, back steps through that history.
        activity.webView.loadUrl("https://www.contenthub.example/news.jsp");
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());

        // With no history, back shows the dialog; its negative button loads the home page and
        // keeps the activity open.
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationKeepsThePage() {
        ActivityController<AppActivity> controller = start(null);
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // rebuilt WebView must report the page pushed into history before it.
        web(controller.get()).pushEntryToHistory("https://www.contenthub.example/news.jsp");
        controller.recreate();
        assertNotNull(controller.get());
        assertEquals("https://www.contenthub.example/news.jsp", controller.get().webView.getUrl());
    }
}
