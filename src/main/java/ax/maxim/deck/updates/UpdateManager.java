/*
 * Installs downloadable runtime releases on disk and keeps the preference keys that pick which
 * release the app loads. At startup, beginSession picks a release from pending, active and good
 * and stores its manifest as session, which open() and bridge() then read. It also schedules
 * background checks on the single IO thread. check fetches a signed manifest, rejects a lower
 * sequence, validates it and may call install, which builds everything under staging and renames
 * it into releases/<id> and renderers/<sha>. A start whose attempt never reports healthy through
 * bridge falls back to the last good release.
 */
package ax.maxim.deck.updates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ax.maxim.deck.BuildConfig;

public final class UpdateManager {
    public static final String ORIGIN = "https://updates.example";
    public static final int NATIVE_API = 1;
    /**
     * One worker thread, so tasks submitted here, such as the periodic check and post-healthy
     * cleanup, run one after another.
     */
    static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    private static volatile boolean started;
    /**
     * Manifest of the release loaded in this process, or null, in which case open() serves only
     * bundled APK assets.
     */
    private static volatile JSONObject session;
    /**
     * check sets this for its duration so an overlapping call returns at once without fetching.
     */
    static volatile boolean busy;
    /**
     * User-facing status text, written by check and download and replaced as each step starts.
     */
    static volatile String progress = "";
    private static boolean updateScheduled;
    private UpdateManager() {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("deck_updates", Context.MODE_PRIVATE); }
    static File root(Context c) { File f = new File(c.getFilesDir(), "deck-runtime"); f.mkdirs(); return f; }
    static File release(Context c, String id) throws Exception { return Archives.child(new File(root(c), "releases"), id); }
    /**
     * Accepts 1 to 80 characters starting with a letter or digit, so a leading dot or dash fails;
     * "rel-1.2" passes, while "a..b" matches the pattern but is rejected by the ".." test.
     */
    static String safeId(String id) throws IOException { if (!id.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,79}") || id.contains("..")) throw new IOException("RELEASE_ID"); return id; }
    /**
     * A release counts as installed only when its manifest validates, its id equals the directory
     * name, boot.html exists, and its renderer directory holds the complete marker, which install
     * writes before renaming.
     */
    static JSONObject installed(Context c, String id) throws Exception {
        JSONObject manifest = Archives.json(new File(release(c, safeId(id)), "release.json"), 64*1024);
        validate(manifest); if (!manifest.getString("id").equals(id)) throw new IOException("RELEASE_ID");
        if (!new File(release(c, id), "prototype/boot.html").isFile() || !new File(root(c), "renderers/" + manifest.getJSONObject("renderer").getString("sourceSha256") + "/complete").isFile()) throw new IOException("RUNTIME_MISSING");
        return manifest;
    }
    /**
     * An unset key reads as empty, which safeId rejects with an exception that is swallowed, so
     * the loop simply tries the next key.
     */
    public static boolean ready(Context c) { for (String key : new String[]{"pending", "active", "good"}) try { installed(c, prefs(c).getString(key, "")); return true; } catch (Exception ignored) {} return false; }

    /**
     * Runs once per process, because started blocks later calls until restart clears it.
     */
    public static synchronized void beginSession(Context c) {
        if (started) return; started = true; Context app = c.getApplicationContext(); String active = prefs(app).getString("active", ""), good = prefs(app).getString("good", ""), attempt = prefs(app).getString("attempt", ""), pending = prefs(app).getString("pending", "");
        // An attempt that never reported healthy is rejected and the last good release is restored.
        if (!attempt.isEmpty() && !good.isEmpty() && !attempt.equals(good)) { prefs(app).edit().putString("rejected", attempt).putString("active", good).remove("pending").remove("attempt").commit(); active = good; pending = ""; }
        // A release queued by install or rollback takes priority over the current active one.
        if (!pending.isEmpty()) active = pending;
        // The chosen release is recorded as attempt until updates.healthy removes it; with good=A
        // and pending=B this start loads B, and if B never reports healthy the next start sets
        // rejected=B and active=A.
        try { session = installed(app, active); prefs(app).edit().putString("active", active).remove("pending").putString("attempt", active).commit(); }
        catch (Exception ignored) { try { session = installed(app, good); prefs(app).edit().putString("active", good).remove("pending").remove("attempt").commit(); } catch (Exception none) { session = null; } }
        Diagnostics.start(app);
        // Runs at once and then six hours after each run ends, but checks only when auto (default
        // true) is on, the network is unmetered and more than 21,600,000 ms have passed since
        // checked; catching exceptions keeps the fixed-delay task recurring.
        if (!updateScheduled) { updateScheduled = true; IO.scheduleWithFixedDelay(() -> { if (prefs(app).getBoolean("auto", true) && unmetered(app) && System.currentTimeMillis() - prefs(app).getLong("checked", 0) > 6*3600*1000L) try { check(app, true); } catch (Exception e) { Diagnostics.record(app, "failed", e.getMessage()); progress = "Update check failed. Your installed version is unchanged."; } }, 0, 6, TimeUnit.HOURS); }
    }
    /**
     * A missing manager or no active network counts as unavailable, so no automatic check runs.
     */
    static boolean unmetered(Context c) { ConnectivityManager m = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); return m != null && m.getActiveNetwork() != null && !m.isActiveNetworkMetered(); }
    /**
     * "renderer/x.js" maps to renderers/<sha>/x.js, and prototype paths keep their prefix under
     * the release directory; other paths, or no session, read APK assets, and any failure is
     * rethrown as RUNTIME_ASSET_MISSING.
     */
    public static InputStream open(Context c, String path) throws IOException { try { JSONObject s = session; if (s != null && path.startsWith("renderer/")) return new FileInputStream(Archives.child(new File(root(c), "renderers/" + s.getJSONObject("renderer").getString("sourceSha256")), path.substring("renderer/".length()))); if (s != null && path.startsWith("prototype/")) return new FileInputStream(Archives.child(release(c, s.getString("id")), path)); return c.getAssets().open(path); } catch (Exception e) { throw new IOException("RUNTIME_ASSET_MISSING", e); } }

    /**
     * Returns null for actions it does not handle, so the caller can route them elsewhere;
     * healthy, open and status all return the same status object.
     */
    public static JSONObject bridge(Activity a, String action, JSONObject body) {
        if (!action.startsWith("updates.")) return null; JSONObject response = new JSONObject(); try {
            // Promotes the session to good and clears attempt, keeping the old good as previous
            // for rollback; commit is synchronous, so the cleanup queued afterwards reads the new
            // keys.
            if (action.equals("updates.healthy")) { JSONObject s = session; if (s != null) { String id = s.getString("id"), oldGood = prefs(a).getString("good", ""); SharedPreferences.Editor e = prefs(a).edit().putString("good", id).remove("attempt"); if (!oldGood.isEmpty() && !oldGood.equals(id)) e.putString("previous", oldGood); e.commit(); Context c = a.getApplicationContext(); IO.execute(() -> { try { cleanup(c); } catch (Exception ignored) {} }); } }
            else if (action.equals("updates.open")) a.startActivity(new Intent(a, UpdateActivity.class).putExtra("settings", true));
            else if (!action.equals("updates.status")) return null;
            // Any exception is swallowed, so the caller may get a partly filled response.
            response.put("installed", session != null).put("nativeApi", NATIVE_API).put("release", session == null ? JSONObject.NULL : session.getString("id"));
        } catch (Exception ignored) {} return response;
    }
    public static void addSettings(Activity a, LinearLayout root) { Button b = new Button(a); b.setText("Updates and diagnostics"); b.setOnClickListener(v -> a.startActivity(new Intent(a, UpdateActivity.class).putExtra("settings", true))); root.addView(b); }
    /**
     * Clearing both statics lets the relaunched MainActivity run beginSession's selection again in
     * the same process.
     */
    static synchronized void restart(Activity a) { session = null; started = false; a.startActivity(new Intent().setClassName(a, "ax.maxim.deck.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)); a.finish(); }
    /**
     * If previous is not installed, installed throws before any preference changes; otherwise the
     * current release is marked rejected so check will not queue it again.
     */
    static void rollback(Context c) throws Exception { String previous = prefs(c).getString("previous", ""); installed(c, previous); prefs(c).edit().putString("rejected", prefs(c).getString("active", "")).putString("pending", previous).remove("attempt").commit(); }

    /**
     * Version compatibility is checked first (NATIVE_UPDATE_REQUIRED), then the hex hashes, the
     * installer URL's scheme, host, port, user info, query and path, and the size bounds:
     * installer 16 bytes to 1.5 GiB, adapters up to 8 MiB, at most 50,000 files.
     */
    static void validate(JSONObject m) throws Exception { if (m.getInt("schema") != 1 || m.getInt("nativeApi") != NATIVE_API || m.getInt("minVersionCode") > BuildConfig.VERSION_CODE) throw new IOException("NATIVE_UPDATE_REQUIRED"); safeId(m.getString("id")); JSONObject r = m.getJSONObject("renderer"), a = m.getJSONObject("adapters"); if (!r.getString("sourceSha256").matches("[a-f0-9]{64}") || !r.getString("installerSha256").matches("[a-f0-9]{64}") || !a.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("MANIFEST_HASH"); URI installer = new URI(r.getString("installerUrl")); if (!"https".equals(installer.getScheme()) || !"persistent.oaistatic.com".equals(installer.getHost()) || installer.getPort() != -1 || installer.getUserInfo() != null || installer.getQuery() != null || !installer.getPath().matches("/codex-app-prod/ChatGPT-darwin-arm64-[0-9.]+\\.zip")) throw new IOException("INSTALLER_ORIGIN"); ownedUrl(a.getString("url")); if (r.getLong("installerBytes") < 16 || r.getLong("installerBytes") > 1536L*1024*1024 || r.getLong("totalBytes") < 1 || r.getLong("totalBytes") > Archives.MAX_RENDERER_BYTES || r.getLong("fileCount") < 1 || r.getLong("fileCount") > 50_000 || a.getLong("bytes") < 1 || a.getLong("bytes") > 8L*1024*1024) throw new IOException("MANIFEST_SIZE"); }
    /**
     * Both the raw string prefix and the parsed host are checked, and user info, an explicit port
     * or a fragment are rejected.
     */
    static URL ownedUrl(String s) throws Exception { URL url = new URL(s); if (!s.startsWith(ORIGIN + "/") || !"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost()) || url.getUserInfo() != null || url.getPort() != -1 || url.getRef() != null) throw new IOException("UPDATE_ORIGIN"); return url; }
    /**
     * With redirects off, a 3xx response fails callers' 200 check instead of being followed;
     * identity encoding keeps received bytes equal to the sizes the manifest declares.
     */
    static HttpURLConnection connection(URL url) throws IOException { HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(20_000); c.setReadTimeout(45_000); c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("User-Agent", "Deck-Updater/1"); return c; }
    /**
     * The body is read with a 64 KiB limit passed to Archives.copy before being parsed as JSON.
     */
    static JSONObject remoteJson(String path) throws Exception { HttpURLConnection c = connection(ownedUrl(ORIGIN + path)); try { if (c.getResponseCode() != 200) throw new IOException("UPDATE_HTTP"); try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { Archives.copy(in, out, 64*1024); return new JSONObject(out.toString("UTF-8")); } } finally { c.disconnect(); } }
    /**
     * The channel envelope and the bundled certificate go to SignedRelease.decode, whose result is
     * treated as the manifest.
     */
    static JSONObject signedManifest(Context c) throws Exception { JSONObject envelope = remoteJson("/v1/channel/stable"); try (InputStream in = c.getAssets().open("deck-update-certificate.der")) { return SignedRelease.decode(envelope, in); } }
    /**
     * Fails once bytes would exceed expected (expected 100, written 90, n 20 gives DOWNLOAD_SIZE);
     * a short body is left to Archives.verify, and the file is synced before verifying.
     */
    static void download(URL url, File target, long expected, String sha) throws Exception { HttpURLConnection c = connection(url); try { if (c.getResponseCode() != 200) throw new IOException("DOWNLOAD_HTTP"); long written = 0, last = 0; try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(target)) { byte[] buffer = new byte[65536]; int n; while ((n = in.read(buffer)) >= 0) { if (n > expected - written) throw new IOException("DOWNLOAD_SIZE"); out.write(buffer, 0, n); written += n; if (System.currentTimeMillis() - last > 1000) { progress = "Downloading " + (written / 1048576) + " / " + (expected / 1048576) + " MB"; last = System.currentTimeMillis(); } } out.getFD().sync(); } progress = "Verifying download…"; Archives.verify(target, sha, expected); } finally { c.disconnect(); } }

    /**
     * An equal sequence passes; it and checked are stored only after validate succeeds. Automatic
     * runs install a new release, manual runs only report it, and busy is reset in finally even on
     * failure.
     */
    static void check(Context c, boolean automatic) throws Exception { Context app = c.getApplicationContext(); if (busy) return; busy = true; try { progress = "Checking for updates…"; JSONObject m = signedManifest(app); long sequence = m.getLong("sequence"); if (sequence < prefs(app).getLong("sequence", 0)) throw new IOException("UPDATE_DOWNGRADE"); validate(m); Archives.writeJson(new File(root(app), "latest.json"), m); prefs(app).edit().putLong("checked", System.currentTimeMillis()).putLong("sequence", sequence).apply(); String id = m.getString("id"); if (id.equals(prefs(app).getString("active", "")) || id.equals(prefs(app).getString("pending", ""))) progress = "Runtime is up to date."; else if (id.equals(prefs(app).getString("rejected", ""))) progress = "This runtime was rolled back. Waiting for a newer release."; else if (automatic) { install(app, m); progress = "Update downloaded. Restart Deck to apply it."; } else progress = "An update is available."; } finally { busy = false; } }
    // Deletes every release and renderer directory not referenced by a stored release id.
    static void cleanup(Context c) throws Exception { Set<String> releases = new HashSet<>(), renderers = new HashSet<>(); for (String key : new String[]{"active", "good", "previous", "pending"}) { String id = prefs(c).getString(key, ""); if (!id.isEmpty()) { releases.add(id); try { renderers.add(installed(c, id).getJSONObject("renderer").getString("sourceSha256")); } catch (Exception ignored) {} } } File[] children = new File(root(c), "releases").listFiles(); if (children != null) for (File child : children) if (!releases.contains(child.getName())) Archives.delete(child); children = new File(root(c), "renderers").listFiles(); if (children != null) for (File child : children) if (!renderers.contains(child.getName())) Archives.delete(child); }

    /**
     * An existing release directory is re-verified and requeued without downloading. Without a
     * cached renderer, 500 MB installer and 200 MB total need installer, MAX_RENDERER_BYTES, total
     * and 64 MiB free. Adapters are checked against the manifest before the large download, each
     * stage is renamed into place complete, and staging is deleted even on failure.
     */
    static void install(Context c, JSONObject m) throws Exception { String id = m.getString("id"); File destination = release(c, id); if (destination.isDirectory()) { installed(c, id); prefs(c).edit().putString("pending", id).commit(); return; } JSONObject r = m.getJSONObject("renderer"), a = m.getJSONObject("adapters"); File rendererDir = new File(root(c), "renderers/" + r.getString("sourceSha256")); boolean hasRenderer = new File(rendererDir, "complete").isFile(); long required = (hasRenderer ? 0 : r.getLong("installerBytes") + Archives.MAX_RENDERER_BYTES + r.getLong("totalBytes")) + 64*1024*1024; if (root(c).getUsableSpace() < required) throw new IOException("STORAGE_REQUIRED"); File staging = new File(root(c), "staging"); Archives.delete(staging); staging.mkdirs(); try { File adaptersZip = new File(staging, "adapters.zip"); download(ownedUrl(a.getString("url")), adaptersZip, a.getLong("bytes"), a.getString("sha256")); File adapterStage = new File(staging, "release"); Archives.adapters(adaptersZip, adapterStage); JSONObject rendererConfig = Archives.json(new File(adapterStage, "prototype/renderer-config.json"), 65536); for (String key : new String[]{"appVersion","buildNumber","sourceSha256","entryModule","sharedModule","stylesheet","fileCount","totalBytes"}) if (!rendererConfig.get(key).toString().equals(r.get(key).toString())) throw new IOException("ADAPTER_RENDERER_MISMATCH"); for (String key : new String[]{"initialize","RpcTarget","messagePortSession"}) if (!rendererConfig.getJSONObject("rpcExports").getString(key).equals(r.getJSONObject("rpcExports").getString(key))) throw new IOException("ADAPTER_RENDERER_MISMATCH"); if (!hasRenderer) { File archive = new File(staging, "desktop.zip"), app = new File(staging, "app.asar"); download(new URL(r.getString("installerUrl")), archive, r.getLong("installerBytes"), r.getString("installerSha256")); progress = "Extracting desktop assets…"; Archives.extractAsar(archive, app); Archives.verify(app, r.getString("sourceSha256"), -1); File rendererStage = new File(staging, "renderer"); Archives.renderer(app, rendererStage, r); Archives.writeJson(new File(rendererStage, "complete"), r); rendererDir.getParentFile().mkdirs(); if (rendererDir.exists()) Archives.delete(rendererDir); if (!rendererStage.renameTo(rendererDir)) throw new IOException("INSTALL_ATOMIC_RENAME"); } Archives.writeJson(new File(adapterStage, "release.json"), m); destination.getParentFile().mkdirs(); if (!adapterStage.renameTo(destination)) throw new IOException("INSTALL_ATOMIC_RENAME"); if (!prefs(c).edit().putString("pending", id).commit()) throw new IOException("INSTALL_STATE"); } finally { Archives.delete(staging); } }
}
