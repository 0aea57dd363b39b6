/*
 * Tests the remote module against the RemoteHost rule, a host whose profile(), send() and received
 * the tests use to talk to it. remote.connect runs the initialize handshake and posts connecting,
 * initializing and connected status events. After that, remote.rpc messages go to the host and
 * their answers come back as remote.message events. Host requests are answered through
 * remote.reply, and remote.disconnect ends the session. The last test calls RemotePolicy and
 * RemoteOptions directly to check message shapes, line reading and profile parsing.
 */
package ax.maxim.deck

import java.io.StringReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteCodexTest {
  @get:Rule val host = RemoteHost()
  private val renderer = Renderer()

  /**
   * Waits for the earliest posted event with this name whose data matches, and returns its data.
   * If none arrives within await's 10 seconds, !! throws.
   */
  private fun event(name: String, match: (JSONObject) -> Boolean = { true }) =
    renderer.await { renderer.posted.firstOrNull { it.optString("event") == name && match(it.getJSONObject("data")) } }!!.getJSONObject("data")

  @Test
  fun connectRpcReplyAndDisconnect() {
    val connected = renderer.call("remote.connect", host.profile(), "connect")
    // The connect reply reports that initialization finished and includes the initialize message
    // that was exchanged.
    assertTrue(connected.getJSONObject("result").getBoolean("initialized"))
    assertEquals("initialize", connected.getJSONObject("result").getJSONObject("initialization").getString("method"))
    // The status events must arrive in exactly this order.
    assertEquals(listOf("connecting", "initializing", "connected"),
      renderer.posted.filter { it.optString("event") == "remote.status" }.map { it.getJSONObject("data").getString("state") })
    assertTrue(renderer.call("remote.status").getJSONObject("result").getBoolean("connected"))

    // The host answers with a result that holds the request's params, so limit 2 comes back in the
    // message with id 7.
    val rpc = JSONObject().put("id", 7).put("method", "thread/list").put("params", JSONObject().put("limit", 2))
    assertTrue(renderer.call("remote.rpc", JSONObject().put("message", rpc), "rpc").getBoolean("ok"))
    val answer = event("remote.message") { it.getJSONObject("message").opt("id") == 7 }.getJSONObject("message")
    assertEquals(2, answer.getJSONObject("result").getJSONObject("params").getInt("limit"))

    // A request started by the host, with a string id, reaches the renderer as a remote.message
    // event and is answered through remote.reply.
    host.send(JSONObject().put("id", "ask-1").put("method", "approval/request"))
    event("remote.message") { it.getJSONObject("message").opt("id") == "ask-1" }
    val reply = JSONObject().put("id", "ask-1").put("result", JSONObject().put("approved", true))
    assertTrue(renderer.call("remote.reply", JSONObject().put("message", reply), "reply").getBoolean("ok"))
    assertTrue(renderer.await { host.received.firstOrNull { it.opt("id") == "ask-1" } }!!.getJSONObject("result").getBoolean("approved"))
    // After initialize, the client also sent the host an "initialized" notification.
    assertTrue(host.received.any { it.optString("method") == "initialized" })

    // Disconnecting posts a disconnected status, and the status call that follows reports
    // connected as false.
    assertTrue(renderer.call("remote.disconnect", id = "disconnect").getJSONObject("result").getBoolean("disconnected"))
    assertEquals("disconnected", event("remote.status") { it.getString("state") == "disconnected" }.getString("state"))
    assertFalse(renderer.call("remote.status", id = "after").getJSONObject("result").getBoolean("connected"))
  }

  @Test
  fun refusedProfilesHostsAndMessages() {
    val other = RemoteHost().hostKey.public
    // The fingerprint of another host's key makes connect fail with SSH_HOST_KEY_MISMATCH.
    val wrong = host.profile().put("hostKeyFingerprint", org.apache.sshd.common.config.keys.KeyUtils.getFingerPrint(other))
    assertEquals("SSH_HOST_KEY_MISMATCH", renderer.call("remote.connect", wrong, "wrong").getJSONObject("error").getString("code"))
    // Port 0 makes the profile invalid.
    assertEquals("INVALID_REMOTE_PROFILE", renderer.call("remote.connect", host.profile().put("port", 0), "invalid").getJSONObject("error").getString("code"))
    val rpc = JSONObject().put("message", JSONObject().put("id", 1).put("method", "thread/list"))
    // An rpc sent before any connect is refused.
    assertEquals("REMOTE_NOT_CONNECTED", renderer.call("remote.rpc", rpc, "early").getJSONObject("error").getString("code"))
  }

  @Test
  fun remotePolicyAndOptions() {
    // With reply false the message is checked as a request or notification; with reply true it is
    // checked as a response.
    fun valid(text: String, reply: Boolean = false) = RemotePolicy.validMessage(JSONObject(text), reply)
    assertTrue(valid("""{"id": 1, "method": "thread/start", "params": {}}"""))
    assertTrue(valid("""{"method": "note"}"""))
    // jsonrpc "1.0", a boolean id, the method initialize, an id in the bridge's own initialize
    // form, and a method with a space are all refused.
    assertFalse(valid("""{"jsonrpc": "1.0", "method": "note"}"""))
    assertFalse(valid("""{"id": true, "method": "note"}"""))
    assertFalse(valid("""{"id": 1, "method": "initialize"}"""))
    assertFalse(valid("""{"id": "__android_bridge_initialize_1", "method": "note"}"""))
    assertFalse(valid("""{"id": 1, "method": "bad method"}"""))
    // A response needs an id and exactly one of result or error, and error must be an object.
    assertTrue(valid("""{"id": 1, "result": {}}""", reply = true))
    assertTrue(valid("""{"id": 1, "error": {"code": 1}}""", reply = true))
    assertFalse(valid("""{"id": 1, "result": {}, "error": {}}""", reply = true))
    assertFalse(valid("""{"id": 1, "error": "text"}""", reply = true))
    assertFalse(valid("""{"result": {}}""", reply = true))

    val reader = StringReader("one\r\ntwo\nlast")
    // readLine accepts both \r\n and \n, returns a last line that has no line end, and returns
    // null once the input is used up.
    assertEquals(listOf("one", "two", "last", null), List(4) { RemotePolicy.readLine(reader) })
    // With a limit of 4, the five-character line "12345" fails.
    assertTrue(runCatching { RemotePolicy.readLine(StringReader("12345\n"), 4) }.isFailure)

    val profile = host.profile().apply { remove("port") }
    val options = RemoteOptions.from(profile)
    // When port is left out it defaults to 22.
    assertEquals(22, options.port)
    // A JSON null passphrase becomes a Kotlin null.
    assertNull(RemoteOptions.from(JSONObject(profile.toString()).put("passphrase", JSONObject.NULL)).passphrase)
    // The host's fingerprint text parses to 32 bytes.
    assertEquals(32, RemotePolicy.parseFingerprint(host.fingerprint).size)
    // Each bad profile is a copy made through toString with one change: a command override, a user
    // starting with '-', a host with a space, or an MD5 fingerprint. bad.toString() names the
    // failing case in the assertion message.
    for (bad in listOf(JSONObject(profile.toString()).put("command", "sh"), JSONObject(profile.toString()).put("user", "-root"),
        JSONObject(profile.toString()).put("host", "a b"), JSONObject(profile.toString()).put("hostKeyFingerprint", "MD5:aa"))) {
      assertTrue(bad.toString(), runCatching { RemoteOptions.from(bad) }.isFailure)
    }
  }
}
