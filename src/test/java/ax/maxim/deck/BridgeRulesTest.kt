/*
 * Checks three pieces of the bridge one at a time: the origin, frame and shape checks that decide
 * whether a message is admitted, the JSON builders for replies and events, and the clipboard
 * handler. The clipboard test sends requests through handle and reads the error code of the latest
 * reply. Its calls must run in order: the read at the end sees "plain" only because the successful
 * write just before it set that text.
 */
package ax.maxim.deck

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
  /**
   * The smallest well-formed request. JSONObject.put returns the same object, so each case changes
   * one field of a fresh copy.
   */
  private fun request() = JSONObject().put("v", 1).put("id", "r-1").put("op", "clipboard.write")

  @Test
  fun bridgePolicyChecksOriginFrameAndShape() {
    // The account origin is trusted only when the message comes from the main frame, and the
    // renderer origin is never accepted as an account origin.
    assertTrue(BridgePolicy.trustedAccount("https://chatgpt.com", true))
    assertFalse(BridgePolicy.trustedAccount("https://chatgpt.com", false))
    assertFalse(BridgePolicy.trustedAccount(BridgePolicy.RENDERER_ORIGIN, true))
    // A host that only starts with the renderer host is refused, so the check cannot be a prefix
    // match on the origin text.
    assertFalse(BridgePolicy.trustedRenderer("https://appassets.androidplatform.net.example", true))

    assertTrue(BridgePolicy.validRequest(request()))
    // payload may be left out or be an object; any other JSON type makes the request invalid.
    assertTrue(BridgePolicy.validRequest(request().put("payload", JSONObject())))
    assertFalse(BridgePolicy.validRequest(request().put("payload", JSONArray())))
    // An id of 97 characters is over the id length limit.
    assertFalse(BridgePolicy.validRequest(request().put("id", "x".repeat(97))))
    // An op containing a space is refused.
    assertFalse(BridgePolicy.validRequest(request().put("op", "clipboard write")))
    assertFalse(BridgePolicy.validRequest(request().apply { remove("op") }))
  }

  @Test
  fun bridgeMessagesKeepTheirKeys() {
    val success = BridgeMessages.success("a")
    // A success reply with no result still has a "result" key, set to JSON null rather than left
    // out.
    assertTrue(success.getBoolean("ok") && success.isNull("result") && success.has("result"))
    val error = BridgeMessages.error("a", "CODE", "text")
    assertEquals("CODE", error.getJSONObject("error").getString("code"))
    assertFalse(error.getBoolean("ok"))
    val event = BridgeMessages.event("a", "name")
    // Events carry "data" but never "ok". Renderer.call relies on this to tell replies apart from
    // events.
    assertTrue(event.has("data") && event.isNull("data") && !event.has("ok"))
  }

  @Test
  fun clipboardChecksItsPayload() {
    val clipboard = NativeClipboard(RuntimeEnvironment.getApplication()) { true }
    val replies = mutableListOf<JSONObject>()
    // Error code of the latest reply, or null when that reply succeeded.
    fun code() = replies.last().optJSONObject("error")?.getString("code")

    // handle returns false for an op that belongs to another module.
    assertFalse(clipboard.handle("http.fetch", "1", JSONObject(), replies::add))
    // When html is present it must be a string.
    clipboard.handle("clipboard.write", "2", JSONObject().put("text", "a").put("html", 5), replies::add)
    assertEquals("INVALID_CLIPBOARD", code())
    // html without text is refused.
    clipboard.handle("clipboard.write", "3", JSONObject().put("html", "<b>a</b>"), replies::add)
    assertEquals("INVALID_CLIPBOARD", code())
    // The limit covers text and html together: with MAX_BYTES = 1000 the two parts are 500 + 501
    // single-byte characters, one byte over.
    val half = "x".repeat(NativeClipboard.MAX_BYTES / 2)
    clipboard.handle("clipboard.write", "4", JSONObject().put("text", half).put("html", "$half!"), replies::add)
    assertEquals("CLIPBOARD_TOO_LARGE", code())
    // A write with both parts, then read-text, which returns only the plain part.
    clipboard.handle("clipboard.write", "5", JSONObject().put("text", "plain").put("html", "<b>rich</b>"), replies::add)
    clipboard.handle("clipboard.read-text", "6", JSONObject(), replies::add)
    assertEquals("plain", replies.last().getJSONObject("result").getString("text"))
  }
}
