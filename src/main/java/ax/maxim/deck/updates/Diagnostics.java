/*
 * Keeps update outcomes in a list of at most 50 entries in the update preferences and, once start
 * has run, uploads them in the background while the telemetry preference is on. Each upload merges
 * that list with records from a second preferences store and sorts them by time. It then sends at
 * most 50 records newer than diagnosticsCursor, with operation, status and error values limited to
 * the lists in the bundled diagnostics-schema.json asset. The cursor moves to the newest time sent
 * only when the server answers 202, so a failed or rejected upload offers the same records again
 * on the next run.
 */
package ax.maxim.deck.updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Diagnostics {
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and set only inside the synchronized start and never reset, so the upload task is
     * scheduled at most once per process.
     */
    private static boolean scheduled;

    /**
     * Appends one outcome to updateRecords. Any failure, such as a missing schema asset or
     * unparsable stored JSON, drops the record silently. The class lock keeps two callers from
     * reading the same list and overwriting each other's append.
     */
    static synchronized void record(
            Context context,
            String status,
            String errorCode
    ) {
        try (InputStream input = context.getAssets().open("diagnostics-schema.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Archives.copy(input, output, 65_536);
            JSONObject schema = new JSONObject(output.toString("UTF-8"));
            JSONArray array = new JSONArray(UpdateManager.prefs(context)
                    .getString("updateRecords", "[]"));
            // Keep the newest 49 stored records so the list stays at 50 with the new one.
            JSONArray next = new JSONArray();
            // With 60 stored records the copy starts at index 11 and keeps entries 11 to 59; with
            // 10 it starts at 0 and keeps all of them.
            for (int index = Math.max(0, array.length() - 49);
                    index < array.length(); index += 1) {
                next.put(array.get(index));
            }
            next.put(new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("operation", "update.operation")
                    .put("status", status)
                    .put("errorCode", set(schema.getJSONArray("errors")).contains(errorCode)
                            ? errorCode : "OTHER"));
            UpdateManager.prefs(context).edit()
                    .putString("updateRecords", next.toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    static synchronized void start(Context context) {
        if (scheduled) return;
        scheduled = true;
        // The first run comes 60 seconds after start, then each later run 120 seconds after the
        // previous one ends. The catch is needed because an exception escaping a task of a
        // scheduled executor stops all of its later runs.
        SCHEDULER.scheduleWithFixedDelay(() -> {
            try {
                upload(context);
            } catch (Exception ignored) {
            }
        }, 60, 120, TimeUnit.SECONDS);
    }

    private static void upload(Context context) throws Exception {
        SharedPreferences preferences = UpdateManager.prefs(context);
        // With sharing off, nothing is read or sent. The flag is checked again before sending
        // because the switch can change while the batch is built.
        if (!preferences.getBoolean("telemetry", false)) return;
        long cursor = preferences.getLong("diagnosticsCursor", 0);
        JSONObject schema;
        try (InputStream input = context.getAssets().open("diagnostics-schema.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Archives.copy(input, output, 65_536);
            schema = new JSONObject(output.toString("UTF-8"));
        }
        Set<String> operations = set(schema.getJSONArray("operations"));
        Set<String> errors = set(schema.getJSONArray("errors"));
        Set<String> statuses = set(schema.getJSONArray("statuses"));
        JSONArray array = new JSONArray(context
                .getSharedPreferences("prototype_diagnostics", Context.MODE_PRIVATE)
                .getString("records", "[]"));
        JSONArray updates = new JSONArray(preferences.getString("updateRecords", "[]"));
        List<JSONObject> merged = new ArrayList<>();
        for (int i = 0; i < array.length(); i += 1) merged.add(array.getJSONObject(i));
        for (int i = 0; i < updates.length(); i += 1) merged.add(updates.getJSONObject(i));
        // Ascending time order makes the 50-record cap send the oldest unsent records first, and
        // the rest follow in later runs. For example, with cursor 1000 and times 900, 1200 and
        // 1500, the batch holds 1200 and 1500 and maximum becomes 1500.
        merged.sort(Comparator.comparingLong(record -> record.optLong("time", 0)));
        // Only records newer than the last acknowledged batch, with values limited to the schema.
        JSONArray filtered = new JSONArray();
        long maximum = cursor;
        for (JSONObject source : merged) {
            if (filtered.length() >= 50) break;
            long time = source.optLong("time", 0);
            if (time <= cursor) continue;
            maximum = Math.max(maximum, time);
            String operation = source.optString("operation");
            String status = source.optString("status");
            String errorCode = source.optString("errorCode");
            // elapsedMs is clamped to 0..300000, so -5 becomes 0 and 400000 becomes 300000. Values
            // outside the schema lists become other, observed or OTHER.
            filtered.put(new JSONObject()
                    .put("time", time)
                    .put("operation", operations.contains(operation) ? operation : "other")
                    .put("status", statuses.contains(status) ? status : "observed")
                    .put("errorCode", errors.contains(errorCode) ? errorCode : "OTHER")
                    .put("elapsedMs", Math.max(0, Math.min(
                            300_000, source.optLong("elapsedMs", 0)))));
        }
        // An empty batch ends the run before an installation id is created or a request is made.
        if (filtered.length() == 0) return;
        String installation = preferences.getString("installation", null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is sent and later
            // runs reuse it.
            preferences.edit().putString("installation", installation).commit();
        }
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        // Only a version made of 1 to 40 digits and dots is sent; a missing WebView package or any
        // other version string becomes unknown.
        String webViewVersion = webView != null
                && webView.versionName.matches("[0-9.]{1,40}")
                ? webView.versionName : "unknown";
        String runtime = preferences.getString("active", "setup");
        if (runtime.isEmpty()) runtime = "setup";
        byte[] body = new JSONObject()
                .put("schema", 1)
                .put("installation", installation)
                .put("batch", maximum)
                .put("versionCode", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode)
                .put("runtime", runtime)
                .put("androidSdk", Build.VERSION.SDK_INT)
                .put("webview", webViewVersion)
                .put("records", filtered)
                .toString().getBytes(StandardCharsets.UTF_8);
        // A body over 32768 bytes is not sent, and the cursor stays where it was.
        if (body.length > 32_768 || !preferences.getBoolean("telemetry", false)) return;
        HttpURLConnection connection = UpdateManager.connection(
                new URL("https://diagnostics.example/v1/diagnostics"));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Any other status leaves the cursor unchanged. A thrown exception reaches the task's
            // catch and also leaves it unchanged.
            if (connection.getResponseCode() == 202) {
                preferences.edit().putLong("diagnosticsCursor", maximum).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Collects the array's strings into a set for membership tests; duplicate entries collapse
     * into one.
     */
    private static Set<String> set(JSONArray array) throws Exception {
        Set<String> values = new HashSet<>();
        for (int index = 0; index < array.length(); index += 1) {
            values.add(array.getString(index));
        }
        return values;
    }
}
