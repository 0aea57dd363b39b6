/*
 * Robolectric tests of artifact saving, the voice catalog and selection, the voice audio route and
 * renderer subresources. Alongside them are direct checks of ArtifactDownloadPolicy, VoiceCatalog
 * and SubresourcePolicy on accepted and refused inputs. The save helper walks the whole
 * artifact.save path: the bridge request, the document picker, the picker's result, then the
 * reply.
 */
package ax.maxim.deck

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArtifactVoiceAndSubresourceTest {
  private val product = ProductHost()
  @get:Rule val hosts = StandInHosts(product)
  private val renderer = Renderer()

  /**
   * Answers the picker with picked, or cancels it when picked is null, and returns the reply
   * carrying id.
   */
  private fun save(url: String, id: String, picked: Uri?): JSONObject {
    WebMessageListenerStandIn.deliver(renderer.view, renderer.request("artifact.save", JSONObject().put("url", url).put("name", "report.bin"), id), BridgePolicy.RENDERER_ORIGIN, true)
    val picker = shadowOf(renderer.activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals("report.bin", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
    shadowOf(renderer.activity).receiveResult(picker.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(picked))
    return renderer.await { renderer.posted.firstOrNull { it.optString("id") == id } }!!
  }

  @Test
  fun artifactIsSavedToThePickedDocument() {
    product.files["report.bin"] = byteArrayOf(7, 8, 9)
    val document = Uri.parse("content://com.android.externalstorage.documents/document/picked.bin")
    val written = ByteArrayOutputStream()
    // Captures what is written to the picked document, so the bytes can be compared.
    shadowOf(renderer.app.contentResolver).registerOutputStream(document, written)
    assertTrue(save("https://files.oaiusercontent.com/report.bin", "save", document).getBoolean("ok"))
    assertEquals(listOf<Byte>(7, 8, 9), written.toByteArray().toList())

    // A URL off the files host is refused with DOWNLOAD_UNAVAILABLE, even after a document was
    // picked.
    val refused = save("https://example.com/report.bin", "refused", document)
    assertEquals("DOWNLOAD_UNAVAILABLE", refused.getJSONObject("error").getString("code"))
    // This save can start only because each earlier save cleared the waiting slot.
    val cancelled = save("https://files.oaiusercontent.com/report.bin", "cancelled", null)
    assertEquals("DOWNLOAD_CANCELLED", cancelled.getJSONObject("error").getString("code"))
  }

  @Test
  fun voiceCatalogSelectionAndAudioRoute() {
    renderer.signIn()
    val catalog = renderer.call("voice.catalog", JSONObject().put("language", "en")).getJSONObject("result")
    assertEquals(ProductHost.VOICES.size, catalog.getJSONArray("voices").length())
    // juniper starts as the selected voice; after selecting cove, a fresh catalog reports cove.
    assertEquals("juniper", catalog.getString("selected"))
    assertTrue(renderer.call("voice.select", JSONObject().put("slug", "cove")).getBoolean("ok"))
    assertEquals("cove", renderer.call("voice.catalog", JSONObject().put("language", "en"), "again").getJSONObject("result").getString("selected"))
    // unknown is not in the fetched catalog, so the selection fails with INVALID_REQUEST.
    val unknown = renderer.call("voice.select", JSONObject().put("slug", "unknown"), "unknown")
    assertEquals("INVALID_REQUEST", unknown.getJSONObject("error").getString("code"))

    val audio = renderer.app.getSystemService(AudioManager::class.java)
    // Activating sets MODE_IN_COMMUNICATION; releasing restores MODE_NORMAL.
    renderer.call("voice.audio", JSONObject().put("active", true))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    renderer.call("voice.audio", JSONObject().put("active", false), "released")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun subresourcesPassThePolicy() {
    renderer.signIn()
    // Paths under __codex-api go to the product's /backend-api with credentials, and the answer
    // echoes that path and the headers.
    val image = renderer.intercept("https://appassets.androidplatform.net/__codex-api/image?type=image/png")
    assertEquals("image/png", image.mimeType)
    val echoed = JSONObject(image.data.reader().readText())
    assertEquals("/backend-api/image", echoed.getString("path"))
    assertTrue(echoed.getJSONObject("headers").has("authorization"))
    // An HTML answer and a private address both get the 403.
    assertEquals(403, renderer.intercept("https://appassets.androidplatform.net/__codex-api/page?type=text/html").statusCode)
    assertEquals(403, renderer.intercept("https://10.1.2.3/image.png").statusCode)
  }

  @Test
  fun downloadVoiceAndSubresourceRules() {
    // Only https on the files host, on the default port and without user info, is allowed; the
    // fragment is dropped.
    assertEquals("https://files.oaiusercontent.com/a", ArtifactDownloadPolicy.destination("https://files.oaiusercontent.com/a#f").toString())
    for (refused in listOf("http://files.oaiusercontent.com/a", "https://files.oaiusercontent.com:444/a", "https://u:p@files.oaiusercontent.com/a",
        "https://other.oaiusercontent.com/a", "https://chatgpt.com/c/123")) {
      assertTrue(refused, runCatching { ArtifactDownloadPolicy.destination(refused) }.isFailure)
    }

    // Builds a catalog whose voices are the given slugs; parsed.voices[1].name shows a voice's
    // name defaulting to its slug.
    fun catalog(vararg slugs: String, selected: String = "a") = JSONObject().put("selected", selected)
      .put("voices", org.json.JSONArray().apply { slugs.forEach { put(JSONObject().put("voice", it)) } })
    val parsed = VoiceCatalog.parse(catalog("a", "b"))
    assertEquals("a", parsed.selected)
    assertEquals("b", parsed.voices[1].name)
    // A selected slug outside the voices parses as null.
    assertNull(VoiceCatalog.parse(catalog("a", selected = "z")).selected)
    // Rejected: no voices, a duplicate slug, a slug with a space, and 65 voices.
    for (bad in listOf(catalog(), catalog("a", "a"), catalog("a b"), catalog(*Array(65) { "v$it" }))) {
      assertTrue(runCatching { VoiceCatalog.parse(bad) }.isFailure)
    }
    // The language is URL-encoded, so a space becomes %20.
    assertTrue(VoiceCatalog.catalogUrl("en US").contains("spoken_language=en%20US"))

    assertEquals("https://chatgpt.com/backend-api/x?q=1", SubresourcePolicy.destination("https://appassets.androidplatform.net/__codex-api/x?q=1").toString())
    // Refused: runtime files, a product-host URL given directly, plain http, .local and
    // single-label names, and the IPv6 loopback.
    for (refused in listOf("https://appassets.androidplatform.net/prototype/boot.html", "https://chatgpt.com/c/1", "http://example.com/a.png",
        "https://printer.local/a.png", "https://intranet/a.png", "https://[::1]/a.png")) {
      assertNull(refused, SubresourcePolicy.destination(refused))
    }
    // The shared carrier-grade NAT range and the benchmarking range are not public; an ordinary
    // address is.
    assertFalse(SubresourcePolicy.publicAddress(InetAddress.getByName("100.64.0.1")))
    assertFalse(SubresourcePolicy.publicAddress(InetAddress.getByName("198.18.0.1")))
    assertTrue(SubresourcePolicy.publicAddress(InetAddress.getByName("93.184.216.34")))
    // Audio passes the type check and HTML does not.
    assertTrue(SubresourcePolicy.mimeAllowed("audio/mpeg"))
    assertFalse(SubresourcePolicy.mimeAllowed("text/html"))
  }
}
