/*
 * Robolectric tests that drive the activity's bridge through the Renderer helper, against hosts
 * served by the StandInHosts rule with ProductHost. They cover sign-in through the account page
 * and the origin and frame checks on its posts. They also cover nonce-matched session refresh and
 * its failure, sign-out, credentials sent only to product hosts, streamed fetches, cancellation,
 * refused destinations and WebSocket round trips. Requests go in as bridge messages, and answers
 * are read from renderer.posted, with renderer.await waiting for the asynchronous ones.
 */
package ax.maxim.deck

import android.util.Base64
import android.view.View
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
class AccountAndNetworkTest {
  private val product = ProductHost()
  @get:Rule val hosts = StandInHosts(product)
  private val renderer = Renderer()

  /**
   * The id defaults to fetch- plus the URL's length: fetch-34 for the backend-api/me URL and
   * fetch-37 for backend-api/again, so the two fetches below differ.
   */
  private fun fetch(url: String, payload: JSONObject = JSONObject(), id: String = "fetch-" + url.length): JSONObject =
    renderer.call("http.fetch", payload.put("url", url), id)

  /**
   * Decodes the reply's bodyBase64 as JSON; the product host answers these fetches with the
   * request's path and headers.
   */
  private fun echoed(reply: JSONObject) =
    JSONObject(String(Base64.decode(reply.getJSONObject("result").getString("bodyBase64"), 0)))

  @Test
  fun signInThroughTheAccountPage() {
    assertTrue(renderer.call("account.show").getBoolean("ok"))
    assertEquals(View.VISIBLE, renderer.account.visibility)
    assertEquals(View.GONE, renderer.view.visibility)
    assertEquals("https://chatgpt.com/", shadowOf(renderer.account).lastLoadedUrl)
    // Reports the account page loaded on the account origin, which makes it post its session.
    shadowOf(renderer.account).webViewClient.onPageFinished(renderer.account, "https://chatgpt.com/")
    // A post from a subframe, then one from the renderer origin, are both dropped, so the status
    // below is still signed out.
    renderer.accountPagePosts(mainFrame = false)
    renderer.accountPagePosts(origin = BridgePolicy.RENDERER_ORIGIN)
    assertFalse(renderer.call("session.status", id = "before").getJSONObject("result").getBoolean("authenticated"))

    // A main-frame post from the account origin with no nonce signs in.
    renderer.accountPagePosts()
    val status = renderer.call("session.status").getJSONObject("result")
    assertTrue(status.getBoolean("authenticated"))
    assertEquals(product.accountId, status.getString("accountId"))
    assertTrue(renderer.call("account.hide").getBoolean("ok"))
    assertEquals(View.VISIBLE, renderer.view.visibility)
    // Hiding the page leaves the account WebView on about:blank.
    assertEquals("about:blank", shadowOf(renderer.account).lastLoadedUrl)
  }

  @Test
  fun refreshCompletesOnlyWithItsNonce() {
    val before = renderer.signIn().getLong("generation")
    // Two refresh requests arrive before the page answers; both must be answered by the one
    // matching post.
    WebMessageListenerStandIn.deliver(renderer.view, renderer.request("session.refresh", id = "first"), BridgePolicy.RENDERER_ORIGIN, true)
    WebMessageListenerStandIn.deliver(renderer.view, renderer.request("session.refresh", id = "joined"), BridgePolicy.RENDERER_ORIGIN, true)
    // The script evaluated for the refresh, later checked for a quoted nonce.
    val script = shadowOf(renderer.account).lastEvaluatedJavascript
    // A post carrying a wrong nonce must leave the first request unanswered.
    WebMessageListenerStandIn.deliver(renderer.account, "{\"nonce\": \"wrong\", \"session\": ${product.session()}}", BridgePolicy.ACCOUNT_ORIGIN, true)
    renderer.await { true }
    assertTrue(renderer.posted.none { it.optString("id") == "first" })

    renderer.accountPagePosts()
    // Waits until both first and joined have replies.
    val replies = renderer.await { renderer.posted.filter { it.has("ok") && it.getString("id") in setOf("first", "joined") }.takeIf { it.size == 2 } }!!
    replies.forEach { assertTrue(it.getJSONObject("result").getBoolean("authenticated")) }
    // The refreshed session's generation is higher than the one from signIn.
    assertTrue(replies[0].getJSONObject("result").getLong("generation") > before)
    assertTrue(script.contains("nonce: \""))
  }

  @Test
  fun failedRefreshAnswersItsError() {
    renderer.signIn()
    WebMessageListenerStandIn.deliver(renderer.view, renderer.request("session.refresh", id = "failing"), BridgePolicy.RENDERER_ORIGIN, true)
    // A session with a user but no access token fails the refresh, and that error reaches the
    // waiting request.
    renderer.accountPagePosts(JSONObject().put("user", JSONObject()))
    val reply = renderer.await { renderer.posted.firstOrNull { it.optString("id") == "failing" } }!!
    assertEquals("SESSION_TOKEN_MISSING", reply.getJSONObject("error").getString("code"))
  }

  @Test
  fun signOutEndsProductRequests() {
    renderer.signIn()
    assertFalse(renderer.call("session.sign-out").getJSONObject("result").getBoolean("authenticated"))
    assertEquals("SESSION_REQUIRED", fetch("https://chatgpt.com/backend-api/me").getJSONObject("error").getString("code"))
  }

  @Test
  fun fetchCarriesTheTokenOnlyToProductHosts() {
    renderer.signIn()
    // The part of the access token before its first dot; the Authorization header must start with
    // Bearer and this part.
    val token = JSONObject(product.session().toString()).getString("accessToken").substringBefore('.')
    val buffered = echoed(fetch("https://chatgpt.com/backend-api/me"))
    assertTrue(buffered.getJSONObject("headers").getString("authorization").startsWith("Bearer $token"))
    assertEquals(product.accountId, buffered.getJSONObject("headers").getString("chatgpt-account-id"))
    // A later product request also carries a cookie.
    assertTrue(echoed(fetch("https://chatgpt.com/backend-api/again")).getJSONObject("headers").getString("cookie").startsWith("standin="))

    product.files["report.txt"] = "file body".toByteArray()
    // The reply names a URL on the files host, and the single request there has no Authorization
    // header, so the token stays on product hosts.
    val file = fetch("https://chatgpt.com/backend-api/files/report.txt").getJSONObject("result")
    assertEquals("file body", String(Base64.decode(file.getString("bodyBase64"), 0)))
    assertEquals("https://files.oaiusercontent.com/report.txt", file.getString("url"))
    assertNull(hosts.requestsTo("files.oaiusercontent.com").single().headers["Authorization"])

    val id = "stream"
    // A streamed fetch answers first with stream true, then sends http.chunk events and http.end;
    // the joined chunks are the echoed request.
    val streamed = renderer.post(renderer.request("http.fetch", JSONObject().put("url", "https://codex-cloud-backend.chatgpt.com/tasks").put("stream", true), id)) { list ->
      list.any { it.optString("event") == "http.end" }
    }
    assertTrue(streamed.first().getJSONObject("result").getBoolean("stream"))
    val body = streamed.filter { it.optString("event") == "http.chunk" }
      .joinToString("") { String(Base64.decode(it.getJSONObject("data").getString("bodyBase64"), 0)) }
    assertEquals("/tasks", JSONObject(body).getString("path"))
    assertTrue(JSONObject(body).getJSONObject("headers").has("authorization"))
  }

  @Test
  fun cancelAndRefusedDestinations() {
    renderer.signIn()
    // Sent without waiting for a reply, under a requestId that http.cancel then names; the fetch
    // itself ends with REQUEST_CANCELLED.
    WebMessageListenerStandIn.deliver(renderer.view, renderer.request("http.fetch", JSONObject().put("url", "https://chatgpt.com/backend-api/slow?delayMs=5000").put("requestId", "slow"), "slow-fetch"), BridgePolicy.RENDERER_ORIGIN, true)
    val cancel = renderer.call("http.cancel", JSONObject().put("requestId", "slow"))
    assertTrue(cancel.getJSONObject("result").getBoolean("cancelled"))
    val cancelled = renderer.await { renderer.posted.firstOrNull { it.optString("id") == "slow-fetch" } }!!
    assertEquals("REQUEST_CANCELLED", cancelled.getJSONObject("error").getString("code"))

    // A host outside the allowed set is refused with DESTINATION_NOT_ALLOWED.
    assertEquals("DESTINATION_NOT_ALLOWED", fetch("https://example.com/").getJSONObject("error").getString("code"))
  }

  @Test
  fun socketRoundTrip() {
    renderer.signIn()
    val open = renderer.call("socket.open", JSONObject().put("url", "wss://chatgpt.com/backend-api/socket"), "sock")
    // The socket id is the id of the open request.
    assertEquals("sock", open.getJSONObject("result").getString("socketId"))
    assertTrue(renderer.call("socket.send", JSONObject().put("socketId", "sock").put("text", "hello"), "send").getBoolean("ok"))
    val echo = renderer.await { renderer.posted.firstOrNull { it.optString("event") == "socket.message" } }!!
    assertEquals("hello", echo.getJSONObject("data").getString("text"))
    renderer.call("socket.close", JSONObject().put("socketId", "sock").put("code", 4001).put("reason", "done"), "close")
    val closed = renderer.await { renderer.posted.firstOrNull { it.optString("event") == "socket.close" } }!!
    assertEquals(4001, closed.getJSONObject("data").getInt("code"))

    // With close=bare, the close event reports 1005, the WebSocket code for no status received,
    // and carries the open request's id.
    renderer.call("socket.open", JSONObject().put("url", "wss://chatgpt.com/backend-api/socket?close=bare"), "bare")
    val bare = renderer.await { renderer.posted.firstOrNull { it.optString("id") == "bare" && it.has("event") } }!!
    assertEquals("socket.close", bare.getString("event"))
    assertEquals(1005, bare.getJSONObject("data").getInt("code"))
  }
}
