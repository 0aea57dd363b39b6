/*
 * Starts MainActivity under Robolectric through the Renderer helper and sends it bridge messages
 * as if the renderer page posted them from its WebView. Each test then checks the replies, events,
 * clipboard contents, stored diagnostics records, started services or started activities. JUnit
 * makes a new test instance for each method, and Robolectric resets app state between tests, so
 * every test starts with a fresh activity and empty preferences. For example, the diagnostics test
 * counts exactly its own two records.
 */
package ax.maxim.deck

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import ax.maxim.deck.updates.UpdateActivity
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Building Renderer runs the activity through setup(), so it is already resumed when a test
   * starts.
   */
  private val renderer = Renderer()
  private val app = renderer.app

  @Test
  fun rendererLoadsBootPageAndItsOriginServesRuntimeFiles() {
    assertEquals("https://appassets.androidplatform.net/prototype/boot.html", shadowOf(renderer.view).lastLoadedUrl)
    // intercept asks the WebViewClient to serve the URL. The result is not null because the
    // renderer origin also serves runtime files such as this schema.
    val schema = renderer.intercept("https://appassets.androidplatform.net/diagnostics-schema.json")
    assertEquals("application/json", schema.mimeType)
    assertTrue(JSONObject(schema.data.reader().readText()).has("errors"))
  }

  @Test
  fun trustedRendererMessagesReachEachModule() {
    // Covers each module the bridge routes to: clipboard, updates, remote and network.
    assertTrue(renderer.call("clipboard.write", JSONObject().put("text", "copied")).getBoolean("ok"))
    assertEquals("copied", renderer.call("clipboard.read-text").getJSONObject("result").getString("text"))
    assertFalse(renderer.call("updates.status").getJSONObject("result").getBoolean("installed"))
    assertEquals("disconnected", renderer.call("remote.status").getJSONObject("result").getString("state"))
    // A product fetch with no signed-in session is refused with SESSION_REQUIRED.
    val network = renderer.call("http.fetch", JSONObject().put("url", "https://chatgpt.com/backend-api/me"))
    assertEquals("SESSION_REQUIRED", network.getJSONObject("error").getString("code"))

    // Once the activity is paused, bridge requests are refused with FOREGROUND_REQUIRED.
    renderer.controller.pause()
    val background = renderer.call("clipboard.read-text", id = "later")
    assertEquals("FOREGROUND_REQUIRED", background.getJSONObject("error").getString("code"))
  }

  @Test
  fun untrustedOrInvalidMessagesHaveNoEffect() {
    // Seeds the clipboard so that any write that got through would change "kept".
    val clipboard = app.getSystemService(ClipboardManager::class.java)
    clipboard.setPrimaryClip(ClipData.newPlainText("before", "kept"))
    val write = renderer.request("clipboard.write", JSONObject().put("text", "changed"))
    // done never returns true, so post waits the full second and returns everything posted. An
    // empty list means the app sent no reply at all, not even an error.
    val nothing = { _: List<JSONObject> -> false }
    // Four cases are refused with no reply: a foreign origin, a subframe, protocol version 2, and
    // text that is not JSON.
    assertEquals(emptyList<JSONObject>(), renderer.post(write, origin = "https://example.com", seconds = 1, done = nothing))
    assertEquals(emptyList<JSONObject>(), renderer.post(write, mainFrame = false, seconds = 1, done = nothing))
    assertEquals(emptyList<JSONObject>(), renderer.post(JSONObject(write).put("v", 2).toString(), seconds = 1, done = nothing))
    assertEquals(emptyList<JSONObject>(), renderer.post("not json", seconds = 1, done = nothing))
    assertEquals("kept", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun eachRequestLeavesADiagnosticsRecord() {
    // Every request adds one record in order, including a request that fails validation. The
    // records are a JSON array stored under "records" in the prototype_diagnostics preferences.
    renderer.call("updates.status")
    assertEquals("INVALID_REQUEST", renderer.call("no.such-op").getJSONObject("error").getString("code"))
    val records = JSONArray(app.getSharedPreferences("prototype_diagnostics", 0).getString("records", "[]"))
    assertEquals(2, records.length())
    assertEquals("updates.status", records.getJSONObject(0).getString("operation"))
    assertEquals("ok", records.getJSONObject(0).getString("status"))
    assertEquals("failed", records.getJSONObject(1).getString("status"))
    assertEquals("INVALID_REQUEST", records.getJSONObject(1).getString("errorCode"))
  }

  @Test
  fun pastedImageReachesTheRenderer() {
    renderer.call("updates.status")
    val image = Uri.parse("content://images.example/pasted")
    // Three bytes are registered behind the content URI, and the clipboard offers that URI as an
    // image/png item.
    shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
    app.getSystemService(ClipboardManager::class.java).setPrimaryClip(
      ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(image)),
    )
    assertTrue(renderer.view.pasteImage())
    // Polls until the last message the app posted is an image.paste event.
    val event = renderer.await { renderer.posted.lastOrNull()?.takeIf { it.optString("event") == "image.paste" } }!!
    // The bytes 1, 2, 3 in Base64 are "AQID": 000000 010000 001000 000011.
    assertEquals("AQID", event.getJSONObject("data").getString("data"))
  }

  @Test
  fun backgroundServiceRunsInBackgroundAndItsStopClosesTheActivity() {
    // Pausing and stopping sends the app to the background, and MainActivity starts
    // BackgroundService.
    renderer.controller.pause().stop()
    assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // A separate service instance receives the STOP action, with start flags 0 and start id 1.
    Robolectric.buildService(BackgroundService::class.java, Intent(app, BackgroundService::class.java).setAction(BackgroundService.STOP))
      .create().startCommand(0, 1)
    // Runs the queued main-thread work so the finish that STOP causes takes effect before the
    // check.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(renderer.activity.isFinishing)
  }

  @Test
  fun settingsButtonOpensUpdateScreen() {
    renderer.views.filterIsInstance<Button>().single { it.text == "Updates and diagnostics" }.performClick()
    val next = shadowOf(renderer.activity).nextStartedActivity
    assertEquals(UpdateActivity::class.java.name, next.component!!.className)
    // The settings button opens UpdateActivity with the settings extra set to true.
    assertTrue(next.getBooleanExtra("settings", false))
  }
}
