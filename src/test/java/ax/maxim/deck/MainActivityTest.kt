package ax.maxim.deck

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.Button
import ax.maxim.deck.updates.UpdateActivity
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var renderer: ContentWebView

  @Before
  fun start() {
    AndroidKeyStoreStandIn.install()
    controller = Robolectric.buildActivity(MainActivity::class.java, Intent().setClassName(app, "ax.maxim.deck.MainActivity")).setup()
    renderer = descendants(controller.get().window.decorView).filterIsInstance<ContentWebView>().single()
  }

  private fun request(op: String, payload: JSONObject = JSONObject(), id: String = op) =
    JSONObject().put("v", 1).put("id", id).put("op", op).put("payload", payload).toString()

  /** Delivers a page message and waits for the replies and events it brings. */
  private fun send(data: String, origin: String = BridgePolicy.RENDERER_ORIGIN, mainFrame: Boolean = true, expect: Int = 1): List<JSONObject> {
    val before = WebMessageListenerStandIn.posted(renderer).size
    WebMessageListenerStandIn.deliver(renderer, data, origin, mainFrame)
    val deadline = System.currentTimeMillis() + 10_000
    while (WebMessageListenerStandIn.posted(renderer).size < before + expect && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return WebMessageListenerStandIn.posted(renderer).drop(before).map(::JSONObject)
  }

  @Test
  fun rendererLoadsBootPageAndItsOriginServesRuntimeFiles() {
    assertEquals("https://appassets.androidplatform.net/prototype/boot.html", shadowOf(renderer).lastLoadedUrl)
    val client = shadowOf(renderer).webViewClient
    val schema = client.shouldInterceptRequest(renderer, object : WebResourceRequest {
      override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/diagnostics-schema.json")
      override fun isForMainFrame() = false
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })!!
    assertEquals("application/json", schema.mimeType)
    assertTrue(JSONObject(schema.data.reader().readText()).has("errors"))
  }

  @Test
  fun trustedRendererMessagesReachEachModule() {
    val written = send(request("clipboard.write", JSONObject().put("text", "copied")))
    assertTrue(written.single().getBoolean("ok"))
    val read = send(request("clipboard.read-text")).single()
    assertEquals("copied", read.getJSONObject("result").getString("text"))
    val updates = send(request("updates.status")).single().getJSONObject("result")
    assertFalse(updates.getBoolean("installed"))
    val remote = send(request("remote.status")).single().getJSONObject("result")
    assertEquals("disconnected", remote.getString("state"))
    val network = send(request("http.fetch", JSONObject().put("url", "https://chatgpt.com/backend-api/me"))).single()
    assertEquals("SESSION_REQUIRED", network.getJSONObject("error").getString("code"))

    controller.pause()
    val background = send(request("clipboard.read-text", id = "later")).single()
    assertEquals("FOREGROUND_REQUIRED", background.getJSONObject("error").getString("code"))
  }

  @Test
  fun untrustedOrInvalidMessagesHaveNoEffect() {
    val clipboard = app.getSystemService(ClipboardManager::class.java)
    clipboard.setPrimaryClip(ClipData.newPlainText("before", "kept"))
    val write = request("clipboard.write", JSONObject().put("text", "changed"))
    assertEquals(emptyList<JSONObject>(), send(write, origin = "https://example.com", expect = 0))
    assertEquals(emptyList<JSONObject>(), send(write, mainFrame = false, expect = 0))
    assertEquals(emptyList<JSONObject>(), send(JSONObject(write).put("v", 2).toString(), expect = 0))
    assertEquals(emptyList<JSONObject>(), send("not json", expect = 0))
    assertEquals("kept", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun eachRequestLeavesADiagnosticsRecord() {
    send(request("updates.status"))
    val unknown = send(request("no.such-op")).single()
    assertEquals("INVALID_REQUEST", unknown.getJSONObject("error").getString("code"))
    val records = JSONArray(app.getSharedPreferences("prototype_diagnostics", 0).getString("records", "[]"))
    assertEquals(2, records.length())
    assertEquals("updates.status", records.getJSONObject(0).getString("operation"))
    assertEquals("ok", records.getJSONObject(0).getString("status"))
    assertEquals("failed", records.getJSONObject(1).getString("status"))
    assertEquals("INVALID_REQUEST", records.getJSONObject(1).getString("errorCode"))
  }

  @Test
  fun pastedImageReachesTheRenderer() {
    send(request("updates.status"))
    val image = Uri.parse("content://images.example/pasted")
    shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
    app.getSystemService(ClipboardManager::class.java).setPrimaryClip(
      ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(image)),
    )
    assertTrue(renderer.pasteImage())
    val event = send("not json").single()
    assertEquals("image.paste", event.getString("event"))
    assertEquals("AQID", event.getJSONObject("data").getString("data"))
  }

  @Test
  fun backgroundServiceRunsInBackgroundAndItsStopClosesTheActivity() {
    controller.pause().stop()
    val started = shadowOf(app).nextStartedService
    assertEquals(BackgroundService::class.java.name, started.component!!.className)
    Robolectric.buildService(BackgroundService::class.java, Intent(app, BackgroundService::class.java).setAction(BackgroundService.STOP))
      .create().startCommand(0, 1)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun settingsButtonOpensUpdateScreen() {
    descendants(controller.get().window.decorView).filterIsInstance<Button>()
      .single { it.text == "Updates and diagnostics" }.performClick()
    val next = shadowOf(controller.get() as Activity).nextStartedActivity
    assertEquals(UpdateActivity::class.java.name, next.component!!.className)
    assertTrue(next.getBooleanExtra("settings", false))
  }

  private fun descendants(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
}
