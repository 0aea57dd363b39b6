/*
 * Unit tests for ProductNetworkPolicy's URL and header rules, for how SessionStore reads, stores
 * and expires sessions, and for SessionRefresh's nonce and waiter handling. Access tokens are
 * built by hand with a fixed first and last part around Base64url-encoded claims, which is enough
 * for code that reads claims from the middle part. The rejection helper turns either policy or
 * session exceptions into their codes, so each case can be checked as a single string.
 */
package ax.maxim.deck

import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionAndPolicyRulesTest {
  private fun token(claims: JSONObject) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray()) + ".sig"
  private fun auth(account: String, user: String = "u") =
    JSONObject().put("https://api.openai.com/auth", JSONObject().put("chatgpt_account_id", account).put("user_id", user))

  /**
   * Returns null when block succeeds. Exceptions of any other type still propagate and fail the
   * test.
   */
  private fun rejection(block: () -> Unit): String? = try {
    block()
    null
  } catch (error: ProductNetworkPolicy.Rejection) {
    error.code
  } catch (error: SessionStore.SessionException) {
    error.code
  }

  @Test
  fun productDestinations() {
    // An allowed destination comes back with its fragment removed.
    assertEquals("https://chatgpt.com/backend-api/me", ProductNetworkPolicy.destination("https://chatgpt.com/backend-api/me#x", false).toString())
    // The http scheme, a non-default port, user info in the URL, and wss to the files host are all
    // refused.
    assertEquals("DESTINATION_NOT_ALLOWED", rejection { ProductNetworkPolicy.destination("http://chatgpt.com/backend-api/", false) })
    assertEquals("DESTINATION_NOT_ALLOWED", rejection { ProductNetworkPolicy.destination("https://chatgpt.com:8443/backend-api/", false) })
    assertEquals("DESTINATION_NOT_ALLOWED", rejection { ProductNetworkPolicy.destination("https://user@chatgpt.com/backend-api/", false) })
    assertEquals("DESTINATION_NOT_ALLOWED", rejection { ProductNetworkPolicy.destination("wss://files.oaiusercontent.com/a", true) })
    assertNull(rejection { ProductNetworkPolicy.destination("https://files.oaiusercontent.com/a", false) })
    // The auth session path has its own code, separate from other refused destinations.
    assertEquals("AUTH_PATH_OWNED_BY_WEBVIEW", rejection { ProductNetworkPolicy.destination("https://chatgpt.com/api/auth/session", false) })
    assertNull(rejection { ProductNetworkPolicy.destination("https://chatgpt.com/realtime/status", false) })
    // An encoded slash in the path makes the URL invalid.
    assertEquals("INVALID_URL", rejection { ProductNetworkPolicy.destination("https://chatgpt.com/backend-api/a%2Fb", false) })

    // The renderer may not set auth, account or Sec-Fetch headers, but may set Content-Type.
    assertFalse(ProductNetworkPolicy.permitsRendererHeader("Authorization"))
    assertFalse(ProductNetworkPolicy.permitsRendererHeader("X-OpenAI-Expected-Account-Id"))
    assertFalse(ProductNetworkPolicy.permitsRendererHeader("Sec-Fetch-Mode"))
    assertTrue(ProductNetworkPolicy.permitsRendererHeader("Content-Type"))
    assertEquals("codex", ProductNetworkPolicy.cloudTaskHeaders("https://chatgpt.com/backend-api/wham/tasks/1".toHttpUrl())["X-OpenAI-Product-Sku"])
    // "tasksx" gets no headers, so the cloud-task match stops at a path segment boundary.
    assertTrue(ProductNetworkPolicy.cloudTaskHeaders("https://chatgpt.com/backend-api/wham/tasksx".toHttpUrl()).isEmpty())
  }

  @Test
  fun parseSessionReadsTokenAndResponse() {
    // The token's exp claim (2000) becomes expiresAt. expired is true at exactly 2000 and false at
    // 1999.
    val parsed = SessionStore.parseSession(JSONObject().put("accessToken", token(auth("a1").put("exp", 2000))).put("expires", "2030-01-01T00:00:00Z"), 5)
    assertEquals("a1", parsed.accountId)
    assertEquals(2000L, parsed.expiresAt)
    assertTrue(parsed.expired(2000))
    assertFalse(parsed.expired(1999))
    // For an opaque token, expiry comes from "expires": 2030-01-01T00:00:00Z is 1893456000 seconds
    // since the epoch.
    assertEquals(1893456000L, SessionStore.parseSession(JSONObject().put("accessToken", "opaque").put("accountId", "a2").put("expires", "2030-01-01T00:00:00Z"), 1).expiresAt)

    // A missing token, a token containing a space, an opaque token with no account id, and an
    // account.id that differs from the token's account each get their own code.
    assertEquals("SESSION_TOKEN_MISSING", rejection { SessionStore.parseSession(JSONObject().put("accountId", "a"), 1) })
    assertEquals("SESSION_INVALID", rejection { SessionStore.parseSession(JSONObject().put("accessToken", "a b").put("accountId", "a"), 1) })
    assertEquals("SESSION_ACCOUNT_MISSING", rejection { SessionStore.parseSession(JSONObject().put("accessToken", "opaque"), 1) })
    assertEquals("SESSION_IDENTITY_MISMATCH", rejection {
      SessionStore.parseSession(JSONObject().put("accessToken", token(auth("a1"))).put("account", JSONObject().put("id", "a2")), 1)
    })
  }

  @Test
  fun storeGenerationsAndExpiry() {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    val store = SessionStore(app)
    val first = store.acceptSession(JSONObject().put("accessToken", token(auth("a1"))))
    // Accepting the same session again keeps generation 2, and a change of user raises it to 3.
    assertEquals(2L, first.getLong("generation"))
    assertEquals(2L, store.acceptSession(JSONObject().put("accessToken", token(auth("a1")))).getLong("generation"))
    assertEquals(3L, store.acceptSession(JSONObject().put("accessToken", token(auth("a1", "u2")))).getLong("generation"))
    // A new SessionStore reads the stored account, so the session is persisted and not only held
    // in memory.
    assertEquals("a1", SessionStore(app).status().getString("accountId"))

    // An expired session is still accepted, but reported as not authenticated and needing a
    // refresh. requireSession then refuses with SESSION_REFRESH_REQUIRED until clear, and with
    // SESSION_REQUIRED after it.
    val expired = store.acceptSession(JSONObject().put("accessToken", token(auth("a1").put("exp", 1))))
    assertFalse(expired.getBoolean("authenticated"))
    assertTrue(expired.getBoolean("refreshRequired"))
    assertEquals("SESSION_REFRESH_REQUIRED", rejection { store.requireSession() })
    store.clear()
    assertEquals("SESSION_REQUIRED", rejection { store.requireSession() })
  }

  @Test
  fun refreshNoncesAndWaiters() {
    val refresh = SessionRefresh()
    val results = mutableListOf<JSONObject>()
    // A second begin while a refresh is pending returns null, but its waiter still gets the
    // result: both waiters receive n = 1.
    val nonce = refresh.begin(results::add)!!
    assertNull(refresh.begin(results::add))
    assertFalse(refresh.complete("other") { JSONObject().put("n", 1) })
    assertTrue(refresh.complete(nonce) { JSONObject().put("n", 1) })
    // A nonce works only once, and a wrong nonce is ignored.
    assertFalse(refresh.complete(nonce) { JSONObject().put("n", 2) })
    assertEquals(listOf(1, 1), results.map { it.getInt("n") })

    refresh.begin(results::add)
    // invalidate fails every pending waiter with the given code and clears pending.
    refresh.invalidate("CODE", "failed")
    assertFalse(refresh.pending)
    assertEquals("CODE", results.last().getJSONObject("error").getString("code"))
  }
}
