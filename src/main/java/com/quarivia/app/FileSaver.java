/*
 * Lets page script hand a web address to Android's DownloadManager, which saves the file in the
 * public Downloads folder and shows a notification when it finishes. save accepts only http or
 * https text and then moves to the UI thread. There, enqueue derives a cleaned file name and
 * queues the request, and any failure is logged and dropped.
 */
package com.quarivia.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class FileSaver {
    private static final String TAG = "FeigeFile";
    private final Activity activity;

    public FileSaver(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void save(String inputUrl) {
        if (inputUrl == null) return;
        final String url = inputUrl.trim();
        // Any other scheme, including input that is blank after trimming, is silently ignored.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        activity.runOnUiThread(() -> enqueue(url));
    }

    private void enqueue(String url) {
        try {
            Uri uri = Uri.parse(url);
            String name = fileName(uri);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) return;
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(name);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            manager.enqueue(request);
        } catch (Exception ignored) {
            Log.w(TAG, "save");
        }
    }

    private static String fileName(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null) last = "";
        // Example: a last segment of a b(1).png becomes ab1.png, then feige-ab1.png. A path with
        // no usable segment gives feige-image.jpg, and photo gives feige-photo.jpg.
        last = last.replaceAll("[^A-Za-z0-9._-]", "");
        if (last.isEmpty()) last = "image.jpg";
        if (last.indexOf('.') < 0) last = last + ".jpg";
        return "feige-" + last;
    }
}
