package com.quarivia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class HotUpdate {
    private static final String TAG = "FeigeHot";
    /**
     * Byte caps: ZIP_MAX limits the downloaded archive, UNPACK_MAX limits the sum of all unpacked
     * entries, and MANIFEST_MAX limits both the remote manifest and any local version.json.
     */
    private static final int ZIP_MAX = 20 * 1024 * 1024;
    private static final int UNPACK_MAX = 32 * 1024 * 1024;
    private static final int MANIFEST_MAX = 8 * 1024;
    private static final Object LOCK = new Object();
    /**
     * True while a worker thread is running. It is read and written only inside LOCK, so two check
     * calls cannot start overlapping runs.
     */
    private static boolean busy;

    private final BridgeActivity activity;

    public HotUpdate(BridgeActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String version() {
        return installedVersion();
    }

    @JavascriptInterface
    public void check(String endpoint, String current) {
        // current is the bundle version the page says it runs. null becomes empty, so it never
        // equals a valid 64-character remote version.
        final String active = current == null ? "" : current.trim();
        synchronized (LOCK) {
            // A call made while a run is active returns at once and is not queued. The finally
            // block clears the flag even when run throws, so later calls are not locked out.
            if (busy) return;
            busy = true;
        }
        new Thread(() -> {
            try {
                // Network and file work runs off the calling bridge thread, and every failure
                // inside run ends up here and is only logged.
                run(endpoint, active);
            } catch (Exception ignored) {
                Log.w(TAG, "skip");
            } finally {
                synchronized (LOCK) {
                    busy = false;
                }
            }
        }, "feige-hot").start();
    }

    private void run(String base, String current) throws Exception {
        String origin = originOf(base);
        if (origin == null) return;
        JSONObject manifest = fetchManifest(origin + "/hotupdata/version.json");
        if (manifest == null) return;

        // version must already be 64 lowercase hex characters. sha256 is lowercased first, so an
        // uppercase digest is also accepted. file must be exactly bundle.zip.
        String remote = manifest.optString("version", "");
        String sha = manifest.optString("sha256", "").toLowerCase();
        String file = manifest.optString("file", "");
        if (!remote.matches("[a-f0-9]{64}") || !sha.matches("[a-f0-9]{64}") || !"bundle.zip".equals(file)) {
            Log.w(TAG, "bad manifest");
            return;
        }
        // A missing app field parses as version 0. It is therefore older than any installed
        // version with a nonzero part, and the bundle is skipped.
        if (compareVersion(manifest.optString("app", ""), installedVersion()) < 0) {
            Log.i(TAG, "older bundle");
            return;
        }
        if (remote.equals(current)) return;

        File root = new File(activity.getFilesDir(), "hotupdata");
        File www = new File(root, "www");
        // Already unpacked: only make sure the web view points at it.
        if (remote.equals(readVersion(www)) && new File(www, "index.html").isFile()) {
            if (!pathSaved(www)) apply(www);
            return;
        }
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("mkdir");
        File zip = new File(root, "incoming.zip");
        // This overwrites any incoming.zip left by an earlier failed run. It throws past ZIP_MAX,
        // or on any non-200 status including a redirect.
        download(origin + "/hotupdata/bundle.zip", zip, ZIP_MAX);
        if (!sha.equals(sha256(zip))) {
            zip.delete();
            Log.w(TAG, "checksum");
            return;
        }
        File staging = new File(root, "staging");
        deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("staging");
        // The archive is deleted only after a successful unzip. If unzip throws, the zip and the
        // partial staging folder stay until the next run overwrites or clears them.
        unzip(zip, staging);
        zip.delete();
        // The bundle's own version.json must repeat the manifest version, which ties the unpacked
        // files to the checksum-verified manifest.
        if (!remote.equals(readVersion(staging)) || !new File(staging, "index.html").isFile()) {
            deleteTree(staging);
            Log.w(TAG, "bundle version");
            return;
        }
        // Swap the staged bundle into place, keeping the old one aside until the rename succeeds.
        File old = new File(root, "www-old");
        deleteTree(old);
        // If the old folder cannot be moved aside, it is deleted instead, so the target name is
        // free for the staging rename.
        if (www.exists() && !www.renameTo(old)) deleteTree(www);
        if (!staging.renameTo(www)) throw new IOException("swap");
        deleteTree(old);
        apply(www);
        Log.i(TAG, "applied");
    }

    /**
     * Compares with the path apply stored, so an already unpacked bundle is re-applied only when
     * the saved base path differs.
     */
    private boolean pathSaved(File www) {
        SharedPreferences prefs = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        return www.getAbsolutePath().equals(prefs.getString("serverBasePath", ""));
    }

    private void apply(File www) {
        final String path = www.getAbsolutePath();
        // This is posted to the UI thread because run executes on the worker thread. If the bridge
        // is not ready, nothing is saved, so a later check can apply the bundle again through
        // pathSaved.
        activity.runOnUiThread(() -> {
            Bridge bridge = activity.getBridge();
            if (bridge == null) return;
            activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
                .putString("serverBasePath", path)
                .apply();
            bridge.setServerBasePath(path);
        });
    }

    private String installedVersion() {
        try {
            String value = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Compares dot-separated versions numerically, part by part, padding the shorter one with
     * zeros. For example, 1.2 against 1.10 gives 2 - 10 = -8, and 1.0 against 1 gives 0; callers
     * use only the sign.
     */
    private static int compareVersion(String left, String right) {
        String[] a = left == null ? new String[0] : left.split("\\.");
        String[] b = right == null ? new String[0] : right.split("\\.");
        int max = Math.max(a.length, b.length);
        for (int i = 0; i < max; i++) {
            int x = i < a.length ? versionPart(a[i]) : 0;
            int y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) return x - y;
        }
        return 0;
    }

    /**
     * Reads the leading decimal digits and stops at the first other character, so 12beta gives 12
     * and an empty or non-numeric part gives 0.
     */
    private static int versionPart(String value) {
        int out = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') break;
            out = out * 10 + (ch - '0');
        }
        return out;
    }

    private static String originOf(String endpoint) {
        if (endpoint == null) return null;
        String value = endpoint.trim();
        if (!value.matches("https?://[^/@\\s]+")) return null;
        // Plain http only to the loopback line; any other host must be https.
        if (!value.startsWith("https://") && !LineProxy.isLoopback(Uri.parse(value))) return null;
        try {
            URL parsed = new URL(value);
            if (parsed.getUserInfo() != null) return null;
            String path = parsed.getPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) return null;
            if (parsed.getQuery() != null || parsed.getRef() != null) return null;
            return parsed.getProtocol() + "://" + parsed.getAuthority();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null for 404, for any other non-200 status including redirects, and for a body that
     * does not begin with { (so leading whitespace also fails). A body over MANIFEST_MAX throws
     * instead.
     */
    private static JSONObject fetchManifest(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.i(TAG, "no bundle");
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "manifest " + status);
                return null;
            }
            String text = readText(connection.getInputStream(), MANIFEST_MAX);
            if (!text.startsWith("{")) return null;
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the body to out while counting bytes, and throws as soon as the running total passes
     * max. A partly written file is left for the caller to overwrite or delete.
     */
    private static void download(String url, File out, int max) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    total += count;
                    if (total > max) throw new IOException("too large");
                    output.write(buffer, 0, count);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        // Redirects are not followed, so both callers treat any 3xx response as a failure. Caches
        // are bypassed so each check reads a fresh manifest.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "application/json, application/zip, */*");
        return connection;
    }

    /**
     * Collects the whole stream as UTF-8 text and closes it. The limit counts bytes, so
     * MANIFEST_MAX rejects anything over 8192 bytes.
     */
    private static String readText(InputStream raw, int max) throws IOException {
        try (InputStream input = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) >= 0) {
                total += count;
                if (total > max) throw new IOException("too large");
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Returns an empty string when version.json is missing, too large or not valid JSON. An empty
     * result never matches the 64-hex remote version, so the bundle counts as absent and is
     * downloaded again.
     */
    private static String readVersion(File root) {
        File versionFile = new File(root, "version.json");
        if (!versionFile.isFile() || versionFile.length() > MANIFEST_MAX) return "";
        try (InputStream input = new FileInputStream(versionFile)) {
            return new JSONObject(readText(input, MANIFEST_MAX)).optString("version", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) digest.update(buffer, 0, count);
        }
        // Each byte is printed as two lowercase hex digits, giving the 64-character form that run
        // compares with the lowercased manifest sha256.
        byte[] value = digest.digest();
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte item : value) {
            out.append(String.format("%02x", item));
        }
        return out.toString();
    }

    private static void unzip(File zip, File dest) throws IOException {
        String root = dest.getCanonicalPath();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // total is shared across all entries, so UNPACK_MAX bounds the whole unpacked size
            // rather than each file.
            int total = 0;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                // Reject entries that could escape the destination directory.
                if (name.isEmpty() || name.startsWith("/")) throw new IOException("path");
                for (String part : name.split("/")) {
                    if (part.equals("..")) throw new IOException("path");
                }
                File out = new File(dest, name);
                String path = out.getCanonicalPath();
                // Canonical paths resolve symbolic links and dot segments, so this also catches
                // escapes the name checks miss. An entry resolving to the destination itself, such
                // as ./, is allowed.
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("path");
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("mkdir");
                    continue;
                }
                // Parent folders are created on demand because an archive need not list directory
                // entries before the files inside them.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("mkdir");
                }
                try (OutputStream file = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each loop
                    // copies exactly one entry's data.
                    while ((count = input.read(buffer)) >= 0) {
                        total += count;
                        if (total > UNPACK_MAX) throw new IOException("too large");
                        file.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /**
     * Removes a file or folder tree depth first; listFiles returns null for plain files. Failed
     * deletions are ignored, so callers that need the path gone must check afterwards, as the
     * staging mkdirs does.
     */
    private static void deleteTree(File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        target.delete();
    }
}
