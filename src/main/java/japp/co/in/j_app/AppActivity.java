/*
 * Hosts the app's main web view: it chooses the first remote page at startup, decides how the page
 * cache is treated, and connects page downloads, file sharing, exit analytics and back navigation
 * to Android. onCreate reads three preference stores: the four hour-bracket cache flags, the last
 * refresh marker seen from Firebase, and the saved location code. It then loads either a page
 * named in the launch intent or the home page, wiping the cache first if the current hour bracket
 * has not refreshed yet. Scripts queued in pageScripts during onCreate run in onPageFinished and
 * are then cleared. Downloads go through DownloadManager, and its completion broadcast leads to
 * shareFile; onDestroy releases the receiver and database listener that onCreate registered.
 */
package japp.co.in.j_app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Several fields are static, so they hold values from whichever instance assigned them last;
 * onCreate reassigns webView, instance and locale on every creation.
 */
public class AppActivity extends AppCompatActivity {
    //Variable declarations
    public static WebView webView;
    /**
     * Location code read from the "loc" preference, "al" when unset; every home-page load appends
     * it as the loc query parameter and passes it to the page's myLoc script.
     */
    public static String locale;
    /**
     * One flag per hour bracket (6–11, 11–13, 13–17, 17–23), read from "cacheOf611", "cacheOf113",
     * "cacheOf37" and "cacheOf76" respectively. True means that bracket still has to wipe the
     * cache and reload. The bracket that runs sets its own key false and the other three true, so
     * each bracket wipes once until a different bracket runs.
     */
    boolean cache611Enabled, cache1113Enabled, cache1317Enabled, cache1723Enabled;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Local hour 0–23 parsed from the "HH" pattern in onCreate; e.g. at 14:20 it is 14, which
     * falls in the 13–17 bracket.
     */
    int currentHour;
    //Session duration variables for analytics
    Timestamp sessionStart, sessionEnd;
    /**
     * Taken when the activity object is constructed; sessionStart derives from it, so the logged
     * session length counts from construction.
     */
    Date startDate = new Date();
    private FirebaseAnalytics analytics;
    //Download variables for web view
    private boolean receiverRegistered = false;
    /**
     * Id returned by DownloadManager.enqueue for the most recent web-view download;
     * downloadReceiver matches completion broadcasts against it. Only the latest id is kept, so
     * when downloads overlap only the last one's completion matches here.
     */
    long enqueuedDownloadId;
    /**
     * Also accepted by downloadReceiver as a finished download; nothing in this class assigns it.
     */
    public static long downloadId;
    /**
     * Read by downloadReceiver: downloadFileName locates the finished file in the public Downloads
     * folder, and a null shareText makes the receiver use its default share texts.
     */
    public static String downloadFileName, shareSubject, shareText;
    /**
     * Kept current by checkStoragePermission and onRequestPermissionsResult; the download listener
     * refuses to download while it is false.
     */
    public static boolean storagePermissionGranted;
    //Variables for the Firebase "refresh contents" marker
    SharedPreferences fireDbPreferences;
    SharedPreferences.Editor fireDbEditor;
    /**
     * Last marker value acted on, loaded from "fireDBIsCleared" with "yes" on first run; the
     * database listener compares each new value against it.
     */
    String fireDbClearedValue;
    /**
     * Held together with refreshListener so onDestroy can detach the same listener that onCreate
     * attached.
     */
    DatabaseReference myRef;
    ValueEventListener refreshListener;
    //Scripts for the home page, run once it has loaded
    ArrayList<String> pageScripts = new ArrayList<>();
    //Loading indicator
    ProgressBar progressBar;

    /**
     * Set to this in onCreate; static, so it refers to the latest activity created.
     */
    public static AppActivity instance;
    //Page requested by a notification
    public static String pageKey;

    //Method for Checking Storage Permission
    public boolean checkStoragePermission() {
        // Returns true at once when write-storage is granted, or below Android 6.0 where
        // permissions are granted at install. Otherwise it starts a permission request and returns
        // false; the user's answer arrives later in onRequestPermissionsResult, so a false return
        // does not mean the permission was denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
                return true;
            } else {
                storagePermissionGranted = false;
                // Request code 1 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //Android SDK less than 6.0 will have permission granted on installation itself.
            storagePermissionGranted = true;
            return true;
        }
    }

    //Method to trigger sharing of a file
    public void shareFile(File file, String shareText, String shareSubject) {
        //This method will create an intent to share the file
        try {
            // Builds an ACTION_SEND intent with the file as EXTRA_STREAM and shows a chooser. Any
            // exception, such as no matching provider path for the file, ends in a short toast
            // instead of a crash.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri data;
            //Api Level 24 or greater requires URI instead of File to share. In such case we convert File to URI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(this, "japp.co.in.j_app.provider", file);
            } else {
                data = Uri.fromFile(file);
            }

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The type is guessed from the extension; e.g. "report.pdf" gives "application/pdf",
            // and an unknown extension gives null, so the type falls back to PDF.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            intent.setDataAndType(data, type != null ? type : "application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, data);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            startActivity(Intent.createChooser(intent, "Share File"));
        } catch (Exception e) {
            Toast.makeText(this, "Problem in sharing file", Toast.LENGTH_SHORT).show();
        }
    }

    //Method to check Storage Permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from checkStoragePermission is handled; a denial or an empty result
        // leaves storagePermissionGranted false as the request left it.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app);
        //Session start time for analytics
        sessionStart = new Timestamp(startDate.getTime());
        // "MyPref" stores the four bracket flags; each defaults to true, so a first launch
        // refreshes in whichever bracket it falls.
        preferences = AppActivity.this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Uses the default time zone, so the brackets follow the device's local clock.
        SimpleDateFormat df = new SimpleDateFormat("HH");
        String formattedDate = df.format(new Date());
        currentHour = Integer.parseInt(formattedDate);
        cache611Enabled = preferences.getBoolean("cacheOf611", true);
        cache1113Enabled = preferences.getBoolean("cacheOf113", true);
        cache1317Enabled = preferences.getBoolean("cacheOf37", true);
        cache1723Enabled = preferences.getBoolean("cacheOf76", true);
        preferencesEditor.commit();

        //Last "refresh contents" marker seen from Firebase
        fireDbPreferences = AppActivity.this.getSharedPreferences("FireDBPreference", Context.MODE_PRIVATE);
        fireDbEditor = fireDbPreferences.edit();
        // With "yes" as the first-run default, the database's first value counts as a change if it
        // differs from "yes", and that triggers one refresh.
        fireDbClearedValue = fireDbPreferences.getString("fireDBIsCleared", "yes");
        fireDbEditor.commit();

        //Define Self instance
        instance = this;
        // The activity_app layout must contain the jappview and progressBar views; the setup below
        // dereferences both.
        webView = findViewById(R.id.jappview);
        //Progress Spinner to indicate loading/ processing
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        //WebView initialization
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach a WebAppBridge under the name akpjpnpm2304; this requires JavaScript,
        // which is enabled just above.
        webView.addJavascriptInterface(new WebAppBridge(AppActivity.this, webView), "akpjpnpm2304");
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        //Method for Checking Storage Permission
        checkStoragePermission();
        //Register broadcast receiver for download complete event
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layer from KitKat on, software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //Clear the cache and reload when the "refresh contents" marker in Firebase changes
        FirebaseDatabase fireDatabase = FirebaseDatabase.getInstance();
        // Watches the parent1/childX node of the default Firebase database.
        myRef = fireDatabase.getReference("parent1").child("childX");
        // addValueEventListener delivers the current value once and then every later change, so a
        // launch after the marker changed also refreshes.
        refreshListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);
                // A new marker value clears the whole cache and reloads the current page. The
                // value is then stored in memory and in "FireDBPreference", so each change causes
                // exactly one refresh, even across app restarts.
                if (!fireDbClearedValue.equals(value)) {
                    webView.clearCache(true);
                    webView.reload();
                    Toast.makeText(getApplicationContext(), "Refreshing...", Toast.LENGTH_SHORT).show();
                    fireDbClearedValue = value;
                    fireDbEditor.putString("fireDBIsCleared", value);
                    fireDbEditor.apply();
                    fireDbEditor.commit();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        //Load page depending on current time and location of user

        //Get user's last state of Location preference
        SharedPreferences locPref = AppActivity.this.getSharedPreferences("loc", Context.MODE_PRIVATE);
        locale = locPref.getString("loc", "al");
        //Check url present as extra in the Intent
        boolean pageRequested = false;
        // Launch extras can name a page; notifications put it under pageKey. Any recognized key
        // sets pageRequested, which skips the hour-bracket logic below.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                // Keys match case-insensitively, and the value becomes a path on the content host.
                // A value starting with x4zq first clears the cache and loses those four
                // characters; e.g. "x4zqnews.jsp" loads "news.jsp" after a wipe.
                if (key.equalsIgnoreCase("pageKey")) {
                    pageRequested = true;
                    pageKey = getIntent().getExtras().getString(key);
                    if (pageKey.startsWith("x4zq")) {
                        webView.clearCache(true);
                        pageKey = pageKey.substring(4);
                    }
                    webView.loadUrl("https://www.contenthub.example/" + pageKey);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                // Only the presence of this key matters; its value is not read.
                if (key.equalsIgnoreCase("prastavana")) {
                    pageRequested = true;
                    webView.loadUrl("https://www.contenthub.example/prastavanaPage.jsp");
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
            }
        }
        // With no requested page, the current hour picks a bracket. E.g. a launch at 14:00 with
        // cacheOf37 true wipes the cache, loads the home page, and queues scripts that set c1317
        // and remove the other bracket marks. It then stores cacheOf37 false and the others true,
        // so a second launch at 15:00 skips the wipe.
        if (!pageRequested) {
            //----------------START------------FOR CACHING CONTENTS WITHIN RANGE OF TIME------------------------------
            //----------------Morning 6AM to 11AM----------------------

            if (currentHour >= 6 && currentHour < 11 && cache611Enabled) {
                if ("https://www.contenthub.example/tpzq2.jsp".equalsIgnoreCase("https://www.contenthub.example/tpzq2.jsp")) {
                    Toast.makeText(getApplicationContext(), "Updating contents...", Toast.LENGTH_SHORT).show();
                    //Deleting entire cache
                    webView.clearCache(true);
                    //Loading the home page
                    webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                    //Passing the location to the page's myLoc function
                    pageScripts.add("myLoc('" + locale + "')");
                    //Marking this time bracket in the localStorage of webView
                    pageScripts.add("localStorage.setItem('c611','c611Done');");
                    //Removing bracket's local storage object for other time brackets
                    pageScripts.add("localStorage.removeItem('c1113')");
                    pageScripts.add("localStorage.removeItem('c1317')");
                    pageScripts.add("localStorage.removeItem('c1723')");
                    // Once this fresh load has started, later loads use cached copies where they
                    // exist.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    //Marking this bracket as cached and re-enabling the other brackets
                    preferencesEditor.putBoolean("cacheOf611", false);
                    preferencesEditor.putBoolean("cacheOf113", true);
                    preferencesEditor.putBoolean("cacheOf37", true);
                    preferencesEditor.putBoolean("cacheOf76", true);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                }
            }

            //----------------Morning 11AM to 1PM----------------------

            if (currentHour >= 11 && currentHour < 13 && cache1113Enabled) {
                if ("https://www.contenthub.example/tpzq2.jsp".equalsIgnoreCase("https://www.contenthub.example/tpzq2.jsp")) {
                    Toast.makeText(getApplicationContext(), "Updating contents...", Toast.LENGTH_SHORT).show();
                    //Deleting entire cache
                    webView.clearCache(true);
                    //Loading the home page
                    webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                    //Passing the location to the page's myLoc function
                    pageScripts.add("myLoc('" + locale + "')");
                    //Marking this time bracket in the localStorage of webView
                    pageScripts.add("localStorage.setItem('c1113','c1113Done');");
                    //Removing bracket's local storage object for other time brackets
                    pageScripts.add("localStorage.removeItem('c611')");
                    pageScripts.add("localStorage.removeItem('c1317')");
                    pageScripts.add("localStorage.removeItem('c1723')");
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    //Marking this bracket as cached and re-enabling the other brackets
                    preferencesEditor.putBoolean("cacheOf113", false);
                    preferencesEditor.putBoolean("cacheOf611", true);
                    preferencesEditor.putBoolean("cacheOf37", true);
                    preferencesEditor.putBoolean("cacheOf76", true);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                }
            }

            //----------------Afternoon: 1PM to 5PM----------------------

            if (currentHour >= 13 && currentHour < 17 && cache1317Enabled) {
                if ("https://www.contenthub.example/tpzq2.jsp".equalsIgnoreCase("https://www.contenthub.example/tpzq2.jsp")) {
                    Toast.makeText(getApplicationContext(), "Updating contents...", Toast.LENGTH_SHORT).show();
                    // Only this bracket sets LOAD_NO_CACHE before wiping; it is switched back to
                    // LOAD_CACHE_ELSE_NETWORK after the load starts.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    //Deleting entire cache
                    webView.clearCache(true);
                    //Loading the home page
                    webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                    //Passing the location to the page's myLoc function
                    pageScripts.add("myLoc('" + locale + "')");
                    //Marking this time bracket in the localStorage of webView
                    pageScripts.add("localStorage.setItem('c1317','c1317Done');");
                    //Removing bracket's local storage object for other time brackets
                    pageScripts.add("localStorage.removeItem('c611')");
                    pageScripts.add("localStorage.removeItem('c1113')");
                    pageScripts.add("localStorage.removeItem('c1723')");
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    //Marking this bracket as cached and re-enabling the other brackets
                    preferencesEditor.putBoolean("cacheOf37", false);
                    preferencesEditor.putBoolean("cacheOf76", true);
                    preferencesEditor.putBoolean("cacheOf113", true);
                    preferencesEditor.putBoolean("cacheOf611", true);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                }
            }
            //--------------Night: 5PM to Midnight Bracket--------------------

            if (currentHour >= 17 && currentHour <= 23 && cache1723Enabled) {
                if ("https://www.contenthub.example/tpzq2.jsp".equalsIgnoreCase("https://www.contenthub.example/tpzq2.jsp")) {
                    Toast.makeText(getApplicationContext(), "Updating contents...", Toast.LENGTH_SHORT).show();
                    //Deleting entire cache
                    webView.clearCache(true);
                    //Loading the home page
                    webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                    //Passing the location to the page's myLoc function
                    pageScripts.add("myLoc('" + locale + "')");
                    //Marking this time bracket in the localStorage of webView
                    pageScripts.add("localStorage.setItem('c1723','c1723Done');");
                    //Removing bracket's local storage object for other time brackets
                    pageScripts.add("localStorage.removeItem('c611')");
                    pageScripts.add("localStorage.removeItem('c1113')");
                    pageScripts.add("localStorage.removeItem('c1317')");
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    //Marking this bracket as cached and re-enabling the other brackets
                    preferencesEditor.putBoolean("cacheOf76", false);
                    preferencesEditor.putBoolean("cacheOf113", true);
                    preferencesEditor.putBoolean("cacheOf611", true);
                    preferencesEditor.putBoolean("cacheOf37", true);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                }
            } else {//Outside the night bracket, or when it was already cached
                //-----------------END--------FOR CACHING CONTENTS WITHIN RANGE OF TIME------------------------------
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Hours 0–5 land here, as do launches where the night bracket did not run. The
                // home page then loads, using cached copies where they exist.
                webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                //Passing the location to the page's myLoc function
                pageScripts.add("myLoc('" + locale + "')");
            }
        }
        //Links outside the allowed hosts are opened in another app
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only https URLs on the two app hosts and embedded-video URLs stay in the view.
                // Anything else goes to an ACTION_VIEW intent, and the link is dropped silently if
                // no app can open it.
                if (!isAppHostUrl(request.getUrl().toString())
                        && !request.getUrl().toString().startsWith("https://www.youtube.com/embed")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    // Returning true stops the web view from loading the URL itself.
                    return true; // handled outside the WebView
                }
                return false;
            }

            //Show the local error page when loading fails
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with the bundled error page; onBackPressed recognizes
                // it by its error.html ending.
                webView.loadUrl("file:///android_asset/error.html");
            }

            //Serve bundled css and js files from assets instead of the network
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Six library URLs are matched exactly, ignoring case, and served from bundled
                // assets; a URL with a query string, such as "…bootstrap.min.css?v=2", misses the
                // match and goes to the network.
                String url = request.getUrl().toString();
                if (url.equalsIgnoreCase("https://www.contenthub.example/css/bootstrap.min.css")) {
                    // The title argument is not used by loadAssetResponse, so the repeated
                    // "bootMinCSS" has no effect.
                    return loadAssetResponse(url, "css/bootstrap.min.css", "text/css", "", "bootMinCSS");
                }
                if (url.equalsIgnoreCase("https://www.contenthub.example/css/mdb.min.css")) {
                    return loadAssetResponse(url, "css/mdb.min.css", "text/css", "", "bootMinCSS");
                }
                if (url.equalsIgnoreCase("https://www.contenthub.example/js/jquery-3.3.1.min.js")) {
                    return loadAssetResponse(url, "js/jquery-3.3.1.min.js", "text/javascript", "", "bootMinCSS");
                }
                if (url.equalsIgnoreCase("https://www.contenthub.example/js/popper.min.js")) {
                    return loadAssetResponse(url, "js/popper.min.js", "text/javascript", "", "bootMinCSS");
                }
                if (url.equalsIgnoreCase("https://www.contenthub.example/js/mdb.min.js")) {
                    return loadAssetResponse(url, "js/mdb.min.js", "text/javascript", "", "bootMinCSS");
                }
                if (url.equalsIgnoreCase("https://www.contenthub.example/js/bootstrap.min.js")) {
                    return loadAssetResponse(url, "js/bootstrap.min.js", "text/javascript", "", "bootMinCSS");
                }

                //If we don't have an asset for the shouldInterceptRequest() call, just return null and the request will be fulfilled as normal.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner appears at every page start and is hidden again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                // Pages whose URL contains any of these markers are not kept: the view steps back
                // in its history, or loads the home page when there is no history.
                if (url.contains("sharexxXxXz") || url.contains("WEBXxXxXz") || url.contains("telxXxXz:")
                        || url.contains("MAPXxXxXz,")) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else if (!webView.canGoBack()) {
                        webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                    }
                }

            }

            @Override
            public void onPageFinished(WebView wView, String url) {
                progressBar.setVisibility(View.GONE);
                // Pages outside the app hosts return here, so queued pageScripts wait for the next
                // app-host page to finish.
                if (!isAppHostUrl(url)) {
                    return;
                }
                String sentByOrbit = "APP_SECRET_PLACEHOLDER";
                String sentByOrbitName = "hello";
                //Save this sentByOrbit value in web's localStorage
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Writes a fixed key/value pair into the page's localStorage on every app-host
                    // page load; evaluateJavascript exists from KitKat on, and older versions use
                    // a javascript: URL instead.
                    webView.evaluateJavascript("localStorage.setItem('" + sentByOrbitName + "','" + sentByOrbit + "');", null);
                } else {
                    webView.loadUrl("javascript:localStorage.setItem('" + sentByOrbitName + "','" + sentByOrbit + "');");
                }
                // Queued scripts run in insertion order, myLoc first and then the bracket marks.
                // The list is cleared afterwards, so they run only on the first app-host page to
                // finish.
                for (String script : pageScripts) {
                    webView.evaluateJavascript(script, null);
                }
                pageScripts.clear();
            }
        });

        //This override is executed whenever the webView starts a download
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without permission the download is dropped with a toast and a fresh permission
                // request; the user has to start it again after granting.
                if (storagePermissionGranted) { //If storage permission is granted
                    //Guess the file name from the url
                    downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    //Create new download request
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    //set destination of downloaded file
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath() + "/" + downloadFileName);
                    // A same-named file already in Downloads is shared straight away without
                    // downloading it again. Otherwise the download is enqueued, and
                    // downloadReceiver shares the file when it completes.
                    if (file.exists()) {
                        shareFile(file, "Shared from Orbit", "Download Orbit now.");
                    } else {
                        //get the download service and enqueue file
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        enqueuedDownloadId = manager.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File...", Toast.LENGTH_SHORT).show();
                    }
                } else { //If storage permission is not granted
                    Toast.makeText(getApplicationContext(), "Cannot download. Please allow Storage permission", Toast.LENGTH_LONG).show();
                    checkStoragePermission();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's back/forward history is stored with the activity state and handed back in
        // onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    //set the back button functionality to normal back instead of original back
    @Override
    public void onBackPressed() {
        // Checked in order: the home page (URL containing tpzq2.jsp) asks before exiting, the
        // error page reloads home, any other page steps back, and with no history left the user
        // chooses between home and exit.
        if (webView.getUrl() != null && webView.getUrl().contains("tpzq2.jsp")) { //If view is loading back action for index page
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to exit Orbit?");
            builder.setCancelable(true);
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Analytics goes here
                    sessionEnd = new Timestamp(new Date().getTime());
                    // Session length in whole seconds, split into minutes and remaining seconds;
                    // e.g. 200,500 ms gives 200 s, logged as "3" and "20" in a JApp_session event
                    // before the activity finishes.
                    int seconds = (int) (sessionEnd.getTime() - sessionStart.getTime()) / 1000;
                    int minutes = seconds / 60;
                    int remainingSeconds = seconds % 60;
                    analytics = FirebaseAnalytics.getInstance(AppActivity.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("session_minutes", Integer.toString(minutes));
                    bundle.putString("session_seconds", Integer.toString(remainingSeconds));
                    analytics.logEvent("JApp_session", bundle);
                    finish();
                }
            });
            builder.create().show();
        } else if (webView.getUrl() != null && webView.getUrl().endsWith("error.html")) { //If view is loading back action for error page
            // Clears the history so that going back cannot return to the error page.
            webView.clearHistory();
            webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
            // Loading is asynchronous, so getUrl can still report the error page at this point; in
            // that case the connection dialog appears.
            if (webView.getUrl().endsWith("error.html")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("There seems to be a problem with Internet connection. Please check your network settings.");
                builder.setCancelable(true);
                builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry only closes the dialog, because the home page load above has
                        // already started.
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.create().show();
            }
        } else if (webView.canGoBack()) { //If view is loading back action for any page, except error page and index page
            webView.goBack();
        } else { //No history left to go back to
            // Reached with no history on a page that is neither home nor the error page; "Home
            // Page" reloads home and "Exit" logs the session the same way as above.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to exit Orbit?");
            builder.setCancelable(true);
            builder.setNegativeButton("Home Page", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Load home page
                    webView.loadUrl("https://www.contenthub.example/tpzq2.jsp?loc=" + locale);
                }
            });
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Analytics goes here
                    sessionEnd = new Timestamp(new Date().getTime());
                    int seconds = (int) (sessionEnd.getTime() - sessionStart.getTime()) / 1000;
                    int minutes = seconds / 60;
                    int remainingSeconds = seconds % 60;
                    analytics = FirebaseAnalytics.getInstance(AppActivity.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("session_minutes", Integer.toString(minutes));
                    bundle.putString("session_seconds", Integer.toString(remainingSeconds));
                    analytics.logEvent("JApp_session", bundle);
                    finish();
                }
            });
            builder.create().show();
        }
    }

    //Broadcast Receiver used to inform the sucessful downloads
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing. Only ids this activity knows about are acted on; other
            // apps' downloads are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1); //id of the finished download
            if (enqueuedDownloadId == id || downloadId == id) {
                Toast.makeText(AppActivity.this, "Download Completed", Toast.LENGTH_SHORT).show();
                // The file is found through the static downloadFileName, so it names the download
                // started most recently.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath() + "/" + downloadFileName);
                // Nothing in this class sets shareText, so these default texts apply unless other
                // code sets it.
                if (shareText == null) {
                    shareFile(file, "Share from Orbit", "Download now");
                } else {
                    shareFile(file, shareText, shareSubject);
                }
            }
        }
    };

    //To unregister Broadcast Receiver for download completion
    @Override
    protected void onDestroy() {
        // Both were registered in onCreate; without this, the receiver would leak and the database
        // listener would keep reloading a destroyed view.
        unregisterReceiver(downloadReceiver);
        myRef.removeEventListener(refreshListener);
        super.onDestroy();
    }

    //Returns true if the url is an https page on one of the app's own hosts
    private boolean isAppHostUrl(String url) {
        // A null URL is treated as outside the app.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Scheme and host are compared case-insensitively and exactly; e.g. http on the content
        // host, or any subdomain other than www, gives false.
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("www.contenthub.example".equalsIgnoreCase(host)
                || "www.personalsite.example".equalsIgnoreCase(host));
    }

    //Returns a response streaming the given asset, or null if the asset cannot be opened
    private WebResourceResponse loadAssetResponse(String url, String path, String type, String encoding, String title) {
        // The opened stream is handed to the WebResourceResponse, and the web view reads it. A
        // missing asset returns null, so that request goes to the network instead.
        AssetManager assetManager = getAssets();
        try {
            InputStream stream = assetManager.open(path);
            return new WebResourceResponse(type, encoding, stream);
        } catch (IOException e) {
        }
        return null;
    }
}
