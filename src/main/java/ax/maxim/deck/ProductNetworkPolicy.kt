/*
 * Checks outgoing product network traffic. destination turns an https or wss string into an OkHttp
 * HttpUrl and throws Rejection unless the host is on a fixed allow-list and the port is 443. It
 * also throws on user credentials, on encoded separators, and on main-host paths outside the API
 * or voice routes. cloudTaskHeaders adds fixed headers for task endpoints, and
 * permitsRendererHeader rejects auth, routing, websocket and sec- header names.
 */
package ax.maxim.deck

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object ProductNetworkPolicy {
  /**
   * code is a stable machine-readable reason such as DESTINATION_NOT_ALLOWED, and message becomes
   * the Exception message.
   */
  class Rejection(val code: String, override val message: String) : Exception(message)

  private val voicePaths = setOf("/realtime/wm", "/realtime/vp", "/realtime/vps", "/realtime/status")
  private val protectedHeaders = setOf(
    "authorization", "proxy-authorization", "cookie", "cookie2", "host", "user-agent", "origin",
    "referer", "referrer", "originator", "chatgpt-account-id", "connection", "upgrade",
    "content-length", "sec-websocket-key", "sec-websocket-version", "sec-websocket-protocol",
    "sec-websocket-extensions", "x-openai-account-routing-override", "x-openai-fedramp", "x-oai-is",
    "x-oai-devicecheck-token", "x-codex-surface", "x-codex-client"
  )

  fun voicePath(path: String): Boolean = path in voicePaths
  fun productHost(host: String): Boolean = host in setOf("chatgpt.com", "codex-cloud-backend.chatgpt.com")
  /**
   * Any subdomain of the user-content domain passes, plus two fixed blob hosts.
   */
  fun fileHost(host: String): Boolean = host == "files.oaiusercontent.com" ||
    host.endsWith(".oaiusercontent.com") ||
    host == "oaidalleapiprodscus.blob.core.windows.net" ||
    host == "oaiusercontent.blob.core.windows.net"

  fun destination(value: String, socket: Boolean): HttpUrl {
    val scheme = if (socket) "wss://" else "https://"
    if (!value.startsWith(scheme, true)) {
      throw Rejection("DESTINATION_NOT_ALLOWED", "Only HTTPS product requests and WSS product sockets are permitted.")
    }
    // Socket destinations are parsed as https so the same host and port checks apply.
    val normalized = if (socket) "https://${value.substring(6)}" else value
    val parsed = normalized.toHttpUrlOrNull() ?: throw Rejection("INVALID_URL", "The product destination is invalid.")
    // File hosts pass only for plain requests, so sockets must target product hosts.
    if ((!productHost(parsed.host) && (socket || !fileHost(parsed.host))) ||
      parsed.port != 443 ||
      parsed.username.isNotEmpty() ||
      parsed.password.isNotEmpty()
    ) {
      throw Rejection("DESTINATION_NOT_ALLOWED", "The destination is outside the allowed ChatGPT product hosts.")
    }
    // pathSegments are decoded, so %2F or %5C inside a segment shows up here as a slash or
    // backslash and is refused.
    if (parsed.pathSegments.any { segment -> segment.any { it == '/' || it == '\\' || it < ' ' } }) {
      throw Rejection("INVALID_URL", "Encoded path separators or control characters are not permitted.")
    }
    // Collapsing repeated slashes stops the prefix check from being dodged: "//backend-api//x"
    // becomes "/backend-api/x".
    val path = ("/" + parsed.pathSegments.joinToString("/")).replace(Regex("/+"), "/")
    if (!socket && parsed.host == "chatgpt.com" &&
      path != "/backend-api" && !path.startsWith("/backend-api/") && !voicePath(path)
    ) {
      throw Rejection(
        "AUTH_PATH_OWNED_BY_WEBVIEW",
        "Canonical pages and authentication endpoints are owned by the login WebView."
      )
    }
    // The fragment is removed, while the query is kept.
    return parsed.newBuilder().fragment(null).build()
  }

  /**
   * Compares the encoded path exactly, so percent-encoded variants of the task path get no extra
   * headers.
   */
  fun cloudTaskHeaders(url: HttpUrl): Map<String, String> {
    val path = url.encodedPath
    val applies = url.host == "chatgpt.com" &&
      (path == "/backend-api/wham/tasks" || path.startsWith("/backend-api/wham/tasks/"))
    return if (applies) mapOf("originator" to "Codex Browser", "X-OpenAI-Product-Sku" to "codex") else emptyMap()
  }

  fun permitsRendererHeader(name: String): Boolean {
    // ROOT locale keeps the lowercase check independent of device language.
    val lower = name.lowercase(Locale.ROOT)
    return lower !in protectedHeaders && !lower.startsWith("x-openai-attach-") &&
      !lower.startsWith("x-openai-expected-") && !lower.startsWith("sec-")
  }
}
