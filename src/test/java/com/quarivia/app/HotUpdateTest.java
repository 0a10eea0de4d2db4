/*
 * Tests HotUpdate.check against a local JDK HTTP server. Under /hotupdata/ it returns the JSON
 * manifest, and for paths ending in /bundle.zip it returns the zip bytes. offer sets both before
 * each check. check calls HotUpdate, waits for its feige-hot threads, drains the main looper and
 * looks for an exact log line under FeigeHot. A good offer must unpack into files/hotupdata/www,
 * save that folder as Capacitor's serverBasePath and load its index.html. Each bad offer must log
 * its reason and leave nothing installed.
 */
package com.quarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * 64 lowercase hex characters. The offer with version v2 below shows that HotUpdate rejects
     * any other shape as a bad manifest.
     */
    private static final String VERSION = "ab".repeat(32);

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final HotUpdate hot = (HotUpdate) AppTest.web(activity).getJavascriptInterface("FeigeHot");
    private final File root = new File(activity.getFilesDir(), "hotupdata");
    private byte[] bundle;
    private String manifest;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; check reads the real one back from getAddress.
        server = TestServer.start(0, "/hotupdata/", exchange -> {
            boolean zip = exchange.getRequestURI().getPath().endsWith("/bundle.zip");
            TestServer.reply(exchange, 200, zip ? "application/zip" : "application/json",
                    zip ? bundle : manifest.getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Takes alternating name and content arguments, so zip("a", "1", "b", "2") makes entries a and
     * b containing 1 and 2.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte give the 64-character form that the manifest's sha256
        // field carries.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", item));
        return out.toString();
    }

    private void offer(String version, String sha, String app, byte[] zip) {
        bundle = zip;
        // app is compared with hot.version(), which is 1.0.0. The cases below reject 0.9.9 as
        // older and let 1.0.0 and 1.0.10 pass that check.
        manifest = "{\"version\":\"" + version + "\",\"sha256\":\"" + sha + "\",\"file\":\"bundle.zip\",\"app\":\""
                + app + "\"}";
    }

    private boolean check(String line) throws Exception {
        return check("http://127.0.0.1", line);
    }

    // Runs one check against the test server through the given origin and tells whether HotUpdate logged the line.
    private boolean check(String origin, String line) throws Exception {
        // The origin plus the test server's port forms the base that HotUpdate fetches the
        // manifest and bundle from.
        hot.check(origin + ":" + server.getAddress().getPort(), "");
        // Joining every feige-hot thread, for up to 20 s each, waits for the download and
        // unpacking to finish before the log is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("feige-hot".equals(thread.getName())) thread.join(20_000);
        }
        // Runs anything HotUpdate posted back to the main thread before the log and the WebView
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("FeigeHot").stream().anyMatch(item -> line.equals(item.msg));
    }

    @Test
    public void checkInstallsANewBundle() throws Exception {
        assertEquals("1.0.0", hot.version());
        byte[] zip = zip("index.html", "<p>new", "js/app.js", "1", "version.json", "{\"version\":\"" + VERSION + "\"}");
        offer(VERSION, sha256(zip), "1.0.0", zip);
        assertTrue(check("applied"));
        File www = new File(root, "www");
        assertTrue(new File(www, "js/app.js").isFile());
        // BridgeActivity reads serverBasePath from the CapWebViewSettings preferences at start, so
        // the new bundle is loaded again after a restart.
        assertEquals(www.getAbsolutePath(),
                activity.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", ""));
        assertEquals("file://" + www.getAbsolutePath() + "/index.html",
                AppTest.web(activity).getLastLoadedUrl());
    }

    @Test
    public void badOffersLeaveTheInstalledBundleAlone() throws Exception {
        byte[] good = zip("index.html", "<p>new", "version.json", "{\"version\":\"" + VERSION + "\"}");
        offer(VERSION, sha256(good), "1.0.0", good);
        // Plain http only reaches the loopback line; 127.0.0.2 stands in for any other host.
        assertFalse(check("http://127.0.0.2", "applied"));
        // The manifest's sha256 is taken from other bytes, so the downloaded zip fails the
        // checksum.
        offer(VERSION, sha256("other".getBytes(StandardCharsets.UTF_8)), "1.0.0", good);
        assertTrue(check("checksum"));
        offer("v2", sha256(good), "1.0.0", good);
        assertTrue(check("bad manifest"));
        offer(VERSION, sha256(good), "0.9.9", good);
        assertTrue(check("older bundle"));
        // The version.json in this zip names another version than the manifest does. It is
        // rejected as bundle version even though the app value 1.0.10 passes.
        byte[] stale = zip("index.html", "<p>new", "version.json", "{\"version\":\"" + "cd".repeat(32) + "\"}");
        offer(VERSION, sha256(stale), "1.0.10", stale);
        assertTrue(check("bundle version"));
        // An entry named ../evil.html would land outside the install folder. HotUpdate must log
        // skip, and the final checks show that no bad offer left that file, a www folder or a
        // saved base path.
        byte[] escape = zip("index.html", "<p>new", "../evil.html", "x");
        offer(VERSION, sha256(escape), "1.0.0", escape);
        assertTrue(check("skip"));
        assertFalse(new File(root, "evil.html").exists());
        assertFalse(new File(root, "www").exists());
        assertEquals("", activity.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", ""));
    }
}
