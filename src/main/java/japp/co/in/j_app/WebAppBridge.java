/*
 * Gives the page loaded in the WebView a set of @JavascriptInterface methods that reach native
 * features: toasts, cache and localStorage clearing, the dialer, browser, mail, map and settings
 * screens, plain-text share sheets, a version prompt, a shutdown dialog, and an image
 * download-then-share flow. JavaScript calls arrive on a WebView background thread, so every step
 * that touches views, toasts or dialogs is posted with runOnUiThread. All methods share the
 * activity and webView given to the constructor. The image flow also writes static fields of
 * AppActivity (share subject and text, file name, download id) and reads its storage-permission
 * flag.
 */
package japp.co.in.j_app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class WebAppBridge {

    /**
     * Both references are set once by the constructor and used by every bridge method.
     */
    private Activity activity = null;
    private WebView webView = null;

    WebAppBridge(Activity _activity, WebView _webView){
        activity = _activity;
        webView = _webView;
    }

    @JavascriptInterface
    public void showToast(final String message) {
        // Toast creation needs a thread with a Looper, so it is posted to the UI thread rather
        // than run on the bridge thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void clearCache(){

        // WebView methods must run on the UI thread; clearCache(true) also deletes the disk cache,
        // not just memory.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
                webView.clearCache(true);
            }
        });

    }

    @JavascriptInterface
    public void clearLS(){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null callback discards the result; only the localStorage of the page
                // currently loaded is cleared.
                webView.evaluateJavascript("localStorage.clear();", null);
            }
        });

    }

    @JavascriptInterface
    public void callNumber(String number) {
        // The string is parsed as-is, so it must carry its scheme, e.g. "tel:12345"; ACTION_DIAL
        // only opens the dialer, and any failure to start it is swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
            activity.startActivity(intent);
        }catch (Exception e){}
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        // Hard-coded build number; checkVersion compares against the same 3, so both must change
        // together.
        return 3;
    }

    @JavascriptInterface
    public void checkVersion(int version) {

        // Prompts only when the page reports a strictly newer version: 4 shows the dialog, 3 or
        // lower does nothing. The builder is set up on the bridge thread and only create().show()
        // is posted.
        if( 3 < version ) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("A new version of Orbit is available. Update now to get latest features and improvements.");
            builder.setCancelable(true);
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-home.example/updateApp.html"));
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton("Skip for now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }

    }

    // Shows a blocking error dialog and closes the app when the page sends the matching key
    @JavascriptInterface
    public void failSafe(String key){

        // Any other key returns without showing anything.
        if(!key.equals("FAILSAFE_KEY_PLACEHOLDER"))
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Orbit server has encountered some problem. Please visit later. \nWe regret the inconvenience. ");
        // Not cancelable, so back or an outside tap cannot dismiss it; OK is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                        webView.clearCache(true);
                    }
                });

                // onClick already runs on the UI thread, where runOnUiThread executes at once, so
                // history and cache are cleared before finish() closes the activity.
                activity.finish();
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });

    }

    @JavascriptInterface
    public void showMap(String title, String latitude, String longitude) {

        // Coordinates are parsed here, so a non-numeric string throws NumberFormatException before
        // the map activity starts.
        Intent intent = new Intent(activity, MapsActivity.class);
        intent.putExtra("latitute", Double.parseDouble(latitude));
        intent.putExtra("longitude",Double.parseDouble(longitude));
        // Only "%20" is replaced; other escapes in the title stay as sent.
        String parsedTitle = title.replaceAll("%20", " ");
        intent.putExtra("title", parsedTitle);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.canGoBack();
            }
        });
        activity.startActivity(intent);

    }

    @JavascriptInterface
    public void shareArticle(String title, String subTitle, String link){

        // Title and subtitle get "%20" replaced first, then the whole body is URL-decoded. E.g.
        // "Caf%C3%A9%20Day" becomes "Caf%C3%A9 Day", then "Café Day". Decoding also turns "+" into
        // spaces.
        String shareBody = "An article worth reading...\n\n" + title.replaceAll("%20", " ");
        shareBody += "\n" + subTitle.replaceAll("%20", " ");
        shareBody += "\n" + link;
        shareBody += "\n\nTo read this article,\n Download Orbit\n";

        shareBody += "https://www.app-home.example/download.html\n\n";
        try {
            // A malformed escape such as a lone "%" throws here; it is swallowed and the body
            // stays partly encoded, which is why "%20" is replaced again below.
            shareBody = URLDecoder.decode(shareBody, "UTF-8");
        }catch (Exception e){}

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Orbit of Jalna");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.replaceAll("%20", " "));
        activity.startActivity(Intent.createChooser(sharingIntent, "Share to..."));

    }

    @JavascriptInterface
    public void shareShop(String shopName, String category, String contact, String address){

        // Same build-decode-share steps as shareArticle; contact and address are not pre-replaced
        // but still pass through the whole-body decode.
        String shareBody = "Check out this shop!\n\nShop name: " + shopName.replaceAll("%20", " ");
        shareBody += "\nCategory: " + category.replaceAll("%20", " ");
        shareBody += "\nContact No: " + contact;
        shareBody += "\nAddress: " + address;
        shareBody += "\n\nTo find more information like this,\n Download Orbit\n";

        shareBody += "https://www.app-home.example/download.html\n\n";
        try {
            shareBody = URLDecoder.decode(shareBody, "UTF-8");
        }catch (Exception e){}

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Orbit of Jalna");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.replaceAll("%20", " "));
        activity.startActivity(Intent.createChooser(sharingIntent, "Share to..."));

    }


    @JavascriptInterface
    public void shareService(String personName, String category, String contact){

        // Same build-decode-share steps as shareArticle, with the person's name and category.
        String shareBody = "I found what you were looking for on Orbit!\n\nPerson: " + personName.replaceAll("%20", " ");
        shareBody += "\nCategory: " + category.replaceAll("%20", " ");
        shareBody += "\nContact No: " + contact;
        shareBody += "\n\nTo find more information like this,\n Download Orbit\n";

        shareBody += "https://www.app-home.example/download.html\n\n";
        try {
            shareBody = URLDecoder.decode(shareBody, "UTF-8");
        }catch (Exception e){}

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Orbit of Jalna");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.replaceAll("%20", " "));
        activity.startActivity(Intent.createChooser(sharingIntent, "Share to..."));

    }

    @JavascriptInterface
    public void openBrowser(String url){
        // Any URI scheme is handed to whatever app handles ACTION_VIEW; failures are swallowed.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }catch (Exception e){}
    }

    @JavascriptInterface
    public void openMail(String id){

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // id must already be a mailto: URI; the subject and body are appended as its query
            // string without encoding.
            intent.setData(Uri.parse(id + "?subject=Orbit Responds&body=Hello! I am an Orbit user.\n" +
                    "I would like to collaborate with you for some business/personal requirements.\n" +
                    "Please reply to this mail\n\nThank you!"));
            activity.startActivity(intent);

        }catch (Exception ex){

        }

    }

    @JavascriptInterface
    public void openSettings(){
        // With android.provider.Settings not imported, Settings resolves to a class in this
        // package.
        Intent intent = new Intent(activity,Settings.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void dasImag(String imgName,String shareSubject,String shareText){

        // Without the permission flag from AppActivity the download is refused and the page gets a
        // toast.
        if(!AppActivity.storagePermissionGranted){
            showToast("Cannot download. Please allow Storage permission");
            return;
        }

        // Subject and text are stored before any download starts, including when the call later
        // returns early.
        AppActivity.shareSubject = shareSubject;
        AppActivity.shareText = shareText;


        // imgName is appended unencoded, and the same name names the local file below.
        String downloadLink = "https://www.image-host.example/admin2/ImageUploads/sharebleImages/"+imgName;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink));

        // Lets media scanners index the finished download so gallery apps can list it.
        request.allowScanningByMediaScanner();

        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager download = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // The download target and the file checked below are the same Downloads/imgName path.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imgName);

        final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(downloadsDir.
                getAbsolutePath()+"/"+imgName);

        // Names that resolve outside Downloads, e.g. "../a.jpg", end the call silently, with no
        // download and no share.
        if(!isInsideDirectory(downloadsDir, file)){
            return;
        }

        AppActivity.downloadFileName = imgName;

        // Already downloaded: share the existing file instead of downloading again
        if(file.exists()){

            shareFile(file,shareText,shareSubject);
            return;
        }


        // The DownloadManager id is kept in AppActivity; completion is reported by the system, not
        // awaited here.
        AppActivity.downloadId = download.enqueue(request);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator stops a sibling such as ".../Download2/a.jpg" from matching base
     * ".../Download". A file equal to the directory itself fails, and an IOException also counts
     * as outside.
     */
    private static boolean isInsideDirectory(File dir, File file){
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Not a bridge method, so the page cannot call it; dasImag uses it when the image already
     * exists.
     */
    public void shareFile(File file,String shareText,String shareSubject){

        final Intent intentShareFile = new Intent(Intent.ACTION_SEND);

        // Grants the receiving app read access to the shared URI.
        intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri pathUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N a content URI from FileProvider is needed; the authority must match
            // the provider declared for this app.
            pathUri = FileProvider.getUriForFile(activity, "japp.co.in.j_app.provider", file);
        }else{
            pathUri = Uri.fromFile(file);
        }
        intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShareFile.setDataAndType(pathUri,"image/*");
        intentShareFile.putExtra(Intent.EXTRA_STREAM, pathUri);
        intentShareFile.putExtra(Intent.EXTRA_SUBJECT,shareSubject);
        intentShareFile.putExtra(Intent.EXTRA_TEXT,shareText);
        intentShareFile.putExtra(Intent.EXTRA_EMAIL, "");

        activity.startActivity(Intent.createChooser(intentShareFile, "Share File"));
    }



    @JavascriptInterface
    public void shareGeneric(String title, String subTitle, String awayFromCent, String link){

        // The title is not pre-replaced like the other fields, so it relies on the whole-body
        // decode, and on the final "%20" replacement if decoding fails.
        String shareBody = title + "\n";
        shareBody += "\n" + subTitle.replaceAll("%20", " ");
        shareBody += "\n" + awayFromCent.replaceAll("%20", " ");
        shareBody += "\n" + link;
        shareBody += "\n\nTo find such information,\n Download Orbit\n";

        shareBody += "https://www.app-home.example/download.html\n\n";
        try {
            shareBody = URLDecoder.decode(shareBody, "UTF-8");
        }catch (Exception e){}

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Orbit of Jalna");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.replaceAll("%20", " "));
        activity.startActivity(Intent.createChooser(sharingIntent, "Share to..."));

    }


}
