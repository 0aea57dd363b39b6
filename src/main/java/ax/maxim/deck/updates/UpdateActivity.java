/*
 * Opens the main chat activity directly when the runtime is ready and the settings extra is
 * absent; otherwise it builds a scrolling screen whose buttons and switches drive UpdateManager
 * and Diagnostics. The code shares state through UpdateManager's static progress text and busy
 * flag. Background work writes progress, and a main-thread poll copies it into the status view
 * every 500 ms until the activity is destroyed. Long actions go through work, which runs them on
 * UpdateManager.IO, keeps the screen on meanwhile, and turns a failure into a diagnostics record
 * plus a readable message.
 */
package ax.maxim.deck.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    /**
     * Unlike Runnable, run may throw checked exceptions, which work catches and reports.
     */
    interface Action { void run() throws Exception; }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    /**
     * Reposts itself every 500 ms to show progress written from other threads; onDestroy removes
     * it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (status != null) status.setText(UpdateManager.progress);
            handler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The settings extra keeps this screen open even when the runtime is ready.
        if (!getIntent().getBooleanExtra("settings", false) && UpdateManager.ready(this)) {
            openChat();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 the padding is 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Deck updates");
        title.setTextSize(26);
        layout.addView(title);
        TextView detail = new TextView(this);
        detail.setText("Desktop assets download directly from OpenAI. First setup downloads about 657 MiB and needs about 2.3 GiB free. Keep this screen open during setup.\n\nUpdates install as a complete, verified runtime. Restart when you are ready; active chats are not reloaded automatically.");
        layout.addView(detail);
        status = new TextView(this);
        status.setPadding(0, pad, 0, pad);
        layout.addView(status);
        button(layout, "Download / check for updates", () -> work(() -> UpdateManager.check(this, true)));
        button(layout, "Open Deck / apply downloaded update", () -> {
            // Opening is refused while no runtime is ready or a download is running. Otherwise a
            // confirmation dialog comes before restart, since applying an update closes the
            // current interface.
            if (!UpdateManager.ready(this)) {
                UpdateManager.progress = "Download the desktop assets first.";
            } else if (UpdateManager.busy) {
                UpdateManager.progress = "Wait for the download to finish.";
            } else {
                new AlertDialog.Builder(this)
                .setMessage("Open Deck now? Applying an update closes the current interface. Finish any active work first.")
                .setPositiveButton("Open Deck", (dialog, value) -> UpdateManager.restart(this))
                .setNegativeButton("Cancel", null)
                .show();
            }
        });
        button(layout, "Install Android app update", () -> work(this::downloadApk));
        // Rollback runs directly on the main thread, not through work, and any exception it throws
        // is shown as no previous runtime being available.
        button(layout, "Restore previous runtime", () -> {
            if (UpdateManager.busy) return;
            try {
                UpdateManager.rollback(this);
                UpdateManager.progress = "Previous runtime selected. Open Deck to apply.";
            } catch (Exception error) {
                UpdateManager.progress = "No previous runtime is available yet.";
            }
        });
        Switch automatic = new Switch(this);
        automatic.setText("Download tested updates on unmetered networks");
        // Automatic downloads default to on, and diagnostics sharing defaults to off.
        automatic.setChecked(UpdateManager.prefs(this).getBoolean("auto", true));
        automatic.setOnCheckedChangeListener((view, checked) ->
                UpdateManager.prefs(this).edit().putBoolean("auto", checked).apply());
        layout.addView(automatic);
        Switch telemetry = new Switch(this);
        telemetry.setText("Automatically share technical diagnostics");
        telemetry.setChecked(UpdateManager.prefs(this).getBoolean("telemetry", false));
        // commit writes the flag and the cursor synchronously, so the next upload on the
        // diagnostics thread sees both. Switching off does not cancel the schedule; each later
        // upload returns at its telemetry check.
        telemetry.setOnCheckedChangeListener((view, checked) -> {
            // Restart the cursor so only events after this change are shared.
            UpdateManager.prefs(this).edit()
                    .putBoolean("telemetry", checked)
                    .putLong("diagnosticsCursor", System.currentTimeMillis())
                    .commit();
            // The application context is passed because the scheduled task keeps its context for
            // the life of the process.
            if (checked) Diagnostics.start(getApplicationContext());
        });
        layout.addView(telemetry);
        TextView telemetryDetail = new TextView(this);
        telemetryDetail.setText("Diagnostics contain app/runtime versions, Android/WebView versions, event names and error codes. No messages, files, account details, tokens or raw exception text. Stored privately for 14 days at diagnostics.example; accessible through your Cloudflare account. Turn sharing off at any time.");
        layout.addView(telemetryDetail);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        handler.post(refresh);
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    /**
     * Only reads busy; actions such as downloadApk set and clear it themselves. The keep-screen-on
     * flag is cleared through runOnUiThread because the finally block runs on the IO thread.
     */
    private void work(Action action) {
        if (UpdateManager.busy) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UpdateManager.IO.execute(() -> {
            try {
                action.run();
            } catch (Exception error) {
                // The exception message doubles as the error code, and record stores any message
                // outside the schema as OTHER.
                Diagnostics.record(getApplicationContext(), "failed", error.getMessage());
                UpdateManager.progress = friendly(error);
            } finally {
                runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            }
        });
    }

    /**
     * Maps the three known codes to advice; any other message, including null, gets the generic
     * retry text.
     */
    private static String friendly(Exception error) {
        String code = error.getMessage();
        if ("STORAGE_REQUIRED".equals(code)) {
            return "Not enough free storage. Free about 2.3 GiB, then retry.";
        }
        if ("NATIVE_UPDATE_REQUIRED".equals(code)) {
            return "This runtime needs a newer Android app. Select Install Android app update.";
        }
        if ("UPDATE_SIGNATURE".equals(code)) {
            return "Update signature could not be verified. Your installed version is unchanged.";
        }
        return "Update failed. Your installed version is unchanged. Check the connection and retry.";
    }

    private void openChat() {
        startActivity(new Intent().setClassName(this, "ax.maxim.deck.MainActivity"));
        finish();
    }

    /**
     * Reads the apk entry of the signed manifest and downloads it when its versionCode is higher.
     * It then checks the archive against the installed package and hands it to the system
     * installer on the main thread.
     */
    private void downloadApk() throws Exception {
        UpdateManager.busy = true;
        try {
            JSONObject apk = UpdateManager.signedManifest(this).optJSONObject("apk");
            PackageInfo installed = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing apk entry, or a versionCode equal to or below the installed one, ends here
            // without downloading.
            if (apk == null || apk.getInt("versionCode") <= installed.versionCode) {
                UpdateManager.progress = "Android app is up to date.";
                return;
            }
            long apkBytes = apk.getLong("bytes");
            // Accepts from 1 byte up to 128 MiB (134217728 = 128 × 1024 × 1024); any other size
            // fails with APK_SIZE.
            if (apkBytes < 1 || apkBytes > 134_217_728L) {
                throw new IOException("APK_SIZE");
            }
            // Uses a fixed name in the cache directory that each download replaces; the install
            // URI below uses the same name.
            File download = new File(getCacheDir(), "deck-update.apk");
            UpdateManager.download(
                    UpdateManager.ownedUrl(apk.getString("url")),
                    download,
                    apkBytes,
                    apk.getString("sha256"));
            // The archive must be this package, the announced version and signed by the same single certificate.
            PackageInfo archive = getPackageManager().getPackageArchiveInfo(
                    download.getPath(), PackageManager.GET_SIGNATURES);
            // Each side must carry exactly one signature and the two byte arrays must match.
            // Several signers, none, or a different package or version all fail with
            // APK_CERTIFICATE.
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.versionCode != apk.getInt("versionCode")
                    || archive.signatures == null || installed.signatures == null
                    || archive.signatures.length != 1 || installed.signatures.length != 1
                    || !Arrays.equals(
                    archive.signatures[0].toByteArray(),
                    installed.signatures[0].toByteArray())) {
                throw new IOException("APK_CERTIFICATE");
            }
            // The install steps run on the main thread, possibly after the finally below has
            // already cleared busy.
            runOnUiThread(() -> {
                // Without install permission, the settings page for this package opens and the
                // user must tap the button again; the downloaded file stays in the cache.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    UpdateManager.progress = "Allow Deck to install updates in Android settings, then tap Install Android app update again.";
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } else {
                    // The installer reads the APK through a content URI under this package's
                    // .updates authority, and the flag grants it read access.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse("content://" + getPackageName()
                                            + ".updates/deck-update.apk"),
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    UpdateManager.progress = "Confirm the update in Android’s installer.";
                }
            });
        } finally {
            // Cleared on every path, so a failed download never blocks later actions.
            UpdateManager.busy = false;
        }
    }

    @Override public void onDestroy() {
        // Stops the poll so the main-thread handler no longer holds this activity.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
