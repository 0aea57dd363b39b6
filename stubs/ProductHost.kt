package ax.maxim.deck

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketHandler
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.Socket
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server stand-in for chatgpt.com, codex-cloud-backend.chatgpt.com and the signed file host
 * files.oaiusercontent.com, served by [StandInHosts]. /api/auth/session issues a session whose
 * JWT-shaped token carries this stand-in's account and user ids and an expiry; each /backend-api/ path
 * answers with what it received (a `delayMs` query holds the body back); /backend-api/files/NAME
 * redirects to the file host, which serves [files]; product responses set a cookie and take
 * their type from a `type` query; the voice catalog reports the voice that account_user_setting
 * last stored; sockets on both product hosts echo text and close with the peer's code, or, asked
 * with the query `close=bare`, close at once with a close frame that carries no code.
 */
class ProductHost(val accountId: String = "account-standin", val userId: String = "user-standin") : StandInHosts.Host {
  override val names = setOf("chatgpt.com", "codex-cloud-backend.chatgpt.com", "files.oaiusercontent.com")
  val files = ConcurrentHashMap<String, ByteArray>()
  private val issued = AtomicInteger()
  /** The voice that the account has selected. */
  @Volatile var voice = VOICES.first()

  override fun answer(request: RecordedRequest): MockResponse {
    val host = request.url.host
    val path = request.url.encodedPath
    if (host == "files.oaiusercontent.com") {
      val file = files[path.removePrefix("/")] ?: return MockResponse.Builder().code(404).build()
      return MockResponse.Builder().setHeader("Content-Type", "application/octet-stream").body(Buffer().write(file)).build()
    }
    if (request.headers["Upgrade"].equals("websocket", ignoreCase = true)) {
      if (request.url.queryParameter("close") == "bare") return closingWithoutCode(request)
      val offered = request.headers["Sec-WebSocket-Protocol"]?.split(",")?.map(String::trim)?.firstOrNull()
      return MockResponse.Builder().apply { offered?.let { setHeader("Sec-WebSocket-Protocol", it) } }.webSocketUpgrade(Echo).build()
    }
    if (host == "chatgpt.com" && path == "/api/auth/session") return json(session())
    if (host == "chatgpt.com" && path.startsWith("/backend-api/files/")) {
      return MockResponse.Builder().code(302)
        .setHeader("Location", "https://files.oaiusercontent.com/" + path.removePrefix("/backend-api/files/")).build()
    }
    if (!path.startsWith("/backend-api/") && host == "chatgpt.com") return MockResponse.Builder().code(404).build()
    if (path == "/backend-api/settings/voices") {
      val voices = JSONArray()
      VOICES.forEach { voices.put(JSONObject().put("voice", it).put("name", it.replaceFirstChar(Char::uppercase)).put("description", "Stand-in voice $it")) }
      return json(JSONObject().put("voices", voices).put("selected", voice))
    }
    if (path == "/backend-api/settings/account_user_setting" && request.url.queryParameter("feature") == "voice_name") {
      voice = request.url.queryParameter("value") ?: voice
      return json(JSONObject().put("feature", "voice_name").put("value", voice))
    }
    val headers = JSONObject()
    request.headers.names().forEach { headers.put(it, request.headers.values(it).joinToString(", ")) }
    val received = JSONObject()
      .put("method", request.method)
      .put("path", path)
      .put("headers", headers)
      .put("body", request.body?.utf8() ?: "")
    return json(received).newBuilder()
      .setHeader("Set-Cookie", "standin=${issued.incrementAndGet()}; Path=/; Secure")
      .setHeader("Content-Type", request.url.queryParameter("type") ?: "application/json")
      .bodyDelay(request.url.queryParameter("delayMs")?.toLong() ?: 0, TimeUnit.MILLISECONDS)
      .build()
  }

  /** A new session each time: the token's claims name this stand-in's account and user. */
  fun session(): JSONObject {
    val expires = Instant.now().plusSeconds(3600)
    val claims = JSONObject()
      .put("https://api.openai.com/auth", JSONObject().put("chatgpt_account_id", accountId).put("user_id", userId).put("chatgpt_plan_type", "plus"))
      .put("exp", expires.epochSecond)
      .put("jti", issued.incrementAndGet())
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val token = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "stand-in")
      .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    return JSONObject()
      .put("accessToken", token)
      .put("user", JSONObject().put("id", userId).put("email", "$userId@example.com").put("name", "Stand-in user"))
      .put("account", JSONObject().put("id", accountId).put("planType", "plus"))
      .put("expires", expires.toString())
  }

  /** Accepts the socket, sends an empty close frame (FIN, opcode 8, no payload) and waits for the client's close. */
  private fun closingWithoutCode(request: RecordedRequest): MockResponse {
    val key = request.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key.toByteArray()))
    return MockResponse.Builder().code(101).setHeader("Upgrade", "websocket").setHeader("Connection", "Upgrade")
      .setHeader("Sec-WebSocket-Accept", accept)
      .socketHandler(object : SocketHandler {
        override fun handle(socket: Socket) {
          socket.sink.buffer().run { write(byteArrayOf(0x88.toByte(), 0)); flush() }
          socket.source.buffer().exhausted()
        }
      }).build()
  }

  private fun json(value: JSONObject) =
    MockResponse.Builder().setHeader("Content-Type", "application/json").body(value.toString()).build()

  companion object {
    val VOICES = listOf("juniper", "breeze", "cove")
  }

  private object Echo : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
      webSocket.send(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, reason)
    }
  }
}
