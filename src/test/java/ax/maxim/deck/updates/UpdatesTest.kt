package ax.maxim.deck.updates

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import ax.maxim.deck.MainActivity
import ax.maxim.deck.StandInHosts
import ax.maxim.deck.UpdateHost
import ax.maxim.deck.WebMessageListenerStandIn
import ax.maxim.deck.descendants
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
  private val update = UpdateHost()
  @get:Rule val hosts = StandInHosts(update)
  private val app = RuntimeEnvironment.getApplication()
  private val prefs get() = UpdateManager.prefs(app)

  /** The app as the launcher starts it, followed into the activity it opens. */
  private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    return shadowOf(activity).nextStartedActivity?.let(::launch) ?: activity
  }

  private fun views(activity: Activity): List<View> = descendants(activity.window.decorView)

  /** Taps [label] and waits for the update work to finish; returns the status line. */
  private fun tap(screen: Activity, label: String): String {
    views(screen).filterIsInstance<Button>().single { it.text == label }.performClick()
    UpdateManager.IO.submit {}.get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return (views(screen).filterIsInstance<TextView>()[2]).text.toString()
  }

  /** Opens Deck from the setup screen's dialog, as the user confirms it. */
  private fun openDeck(screen: Activity): MainActivity {
    tap(screen, "Open Deck / apply downloaded update")
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return launch(shadowOf(screen).nextStartedActivity) as MainActivity
  }

  private fun bridge(deck: MainActivity, op: String): JSONObject {
    val renderer = descendants(deck.window.decorView).single { it is ax.maxim.deck.ContentWebView } as android.webkit.WebView
    WebMessageListenerStandIn.deliver(renderer, JSONObject().put("v", 1).put("id", op).put("op", op).toString(), "https://appassets.androidplatform.net", true)
    shadowOf(Looper.getMainLooper()).idle()
    return JSONObject(WebMessageListenerStandIn.posted(renderer).last()).getJSONObject("result")
  }

  private fun install(screen: Activity, id: String, sequence: Long): MainActivity {
    update.publish(id, sequence)
    assertEquals("Update downloaded. Restart Deck to apply it.", tap(screen, "Download / check for updates"))
    return openDeck(screen)
  }

  @Test
  fun downloadOpenAndReportHealthy() {
    val screen = launch()
    assertTrue(screen is UpdateActivity)
    update.publish("r1", 1)
    assertEquals("Update downloaded. Restart Deck to apply it.", tap(screen, "Download / check for updates"))
    assertEquals("Runtime is up to date.", tap(screen, "Download / check for updates"))

    val deck = openDeck(screen)
    assertEquals("r1", bridge(deck, "updates.status").getString("release"))
    assertTrue(UpdateManager.open(deck, "prototype/boot.html").reader().readText().contains("boot.js"))
    assertTrue(UpdateManager.open(deck, "renderer/assets/index.js").reader().readText().contains("shared.js"))
    bridge(deck, "updates.healthy")
    assertEquals("r1", prefs.getString("good", ""))
    assertTrue(launch() is MainActivity)
  }

  @Test
  fun unhealthyReleaseFallsBackAndRollbackSelectsThePrevious() {
    val screen = launch()
    bridge(install(screen, "r1", 1), "updates.healthy")
    install(screen, "r2", 2)
    assertEquals("r2", prefs.getString("attempt", ""))
    val restarted = openDeck(screen)
    assertEquals("r1", bridge(restarted, "updates.status").getString("release"))
    assertEquals("r2", prefs.getString("rejected", ""))

    bridge(install(screen, "r3", 3), "updates.healthy")
    assertEquals("Previous runtime selected. Open Deck to apply.", tap(screen, "Restore previous runtime"))
    assertEquals("r1", prefs.getString("pending", ""))
  }

  @Test
  fun badSignatureIsReportedAndRecorded() {
    val screen = launch()
    update.publish("r1", 1, badSignature = true)
    assertEquals("Update signature could not be verified. Your installed version is unchanged.", tap(screen, "Download / check for updates"))
    assertEquals("UPDATE_SIGNATURE", JSONArray(prefs.getString("updateRecords", "[]")).getJSONObject(0).getString("errorCode"))
  }

  @Test
  fun switchesAreKeptAndTelemetryUploads() {
    val screen = launch()
    views(screen).filterIsInstance<Switch>()[0].performClick()
    assertEquals(false, views(launch()).filterIsInstance<Switch>()[0].isChecked)

    views(screen).filterIsInstance<Switch>()[1].performClick()
    update.publish("r1", 1, badSignature = true)
    tap(screen, "Download / check for updates")
    val upload = Diagnostics::class.java.getDeclaredMethod("upload", Context::class.java).apply { isAccessible = true }
    upload.invoke(null, app.applicationContext)
    val sent = update.uploads.single()
    assertEquals("UPDATE_SIGNATURE", sent.getJSONArray("records").getJSONObject(0).getString("errorCode"))
    assertEquals(sent.getLong("batch"), prefs.getLong("diagnosticsCursor", 0))
  }

  @Test
  fun androidAppUpdate() {
    val screen = launch()
    update.publish("r1", 1, apkVersionCode = 3)
    assertEquals("Android app is up to date.", tap(screen, "Install Android app update"))

    // The device's state: this app signed with the update certificate, and, since Robolectric has
    // no APK parser, the parser's answer for the archive the stand-in signed with it.
    val signatures = arrayOf(Signature(UpdateHost.CERTIFICATE.encoded))
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = signatures
    shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "deck-update.apk").path,
      PackageInfo().apply { packageName = app.packageName; versionCode = 4; this.signatures = signatures })
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    update.publish("r2", 2, apkVersionCode = 4)
    assertEquals("Confirm the update in Android’s installer.", tap(screen, "Install Android app update"))
    val installer = shadowOf(screen).nextStartedActivity
    assertEquals(Uri.parse("content://ax.maxim.deck.updates/deck-update.apk"), installer.data)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    app.contentResolver.query(installer.data!!, null, null, null, null)!!.use {
      it.moveToFirst()
      assertEquals("deck-update.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
      assertTrue(it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0)
    }
    assertTrue(runCatching { app.contentResolver.openFileDescriptor(installer.data!!, "w") }.isFailure)
  }
}
