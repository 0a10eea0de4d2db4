/*
 * Tests FileSaver.save through its JavaScript name, reading the requests it queues in
 * Robolectric's shadow DownloadManager. Only http and https URLs are enqueued. Each URL is
 * trimmed, and the request is titled feige- plus a cleaned file name and saved under Download.
 */
package com.quarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final FileSaver file = (FileSaver) AppTest.web(activity).getJavascriptInterface("FeigeFile");
    private final ShadowDownloadManager downloads = shadowOf(
            (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

    /**
     * Returns the request that one save adds and asserts that exactly one was queued. Indexing by
     * the earlier count picks the new request.
     */
    private ShadowDownloadManager.ShadowRequest saved(String url) {
        int before = downloads.getRequestCount();
        file.save(url);
        assertEquals(before + 1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(before));
    }

    @Test
    public void saveDownloadsHttpUrlsIntoDownloads() {
        file.save("ftp://example.com/a.png");
        file.save("javascript:alert(1)");
        assertEquals(0, downloads.getRequestCount());

        // The spaces around the URL are trimmed before it is used.
        ShadowDownloadManager.ShadowRequest request = saved(" https://example.com/p/cat.png ");
        assertEquals("https://example.com/p/cat.png", request.getUri().toString());
        assertEquals("feige-cat.png", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/feige-cat.png"));
    }

    @Test
    public void fileNamesAreCleanedAndGivenAnExtension() {
        // Expected names: in cat%20photo!.png the escape and the punctuation are removed, giving
        // catphoto.png. A last segment without an extension gets .jpg, and an empty path falls
        // back to image.jpg.
        assertEquals("feige-catphoto.png", saved("http://example.com/cat%20photo!.png").getTitle().toString());
        assertEquals("feige-dl.jpg", saved("http://example.com/dl").getTitle().toString());
        assertEquals("feige-image.jpg", saved("http://example.com/").getTitle().toString());
    }
}
