/*
 * Bridges HTTP requests and text WebSockets from a message-based caller to the network, attaching
 * the current session's credentials and cookies only for product hosts. Each operation captures a
 * session snapshot when it starts and is registered in a concurrent map. The operation is failed
 * and cancelled as soon as that snapshot stops being current, whether the session listener, a
 * callback or a read loop notices first. Every operation answers its bridge id exactly once with a
 * success or error reply. Later output, such as stream chunks, socket messages, closes and late
 * errors, goes out as events under the same id. `close` ends all of this and makes every later
 * `handle` call fail.
 */
package ax.maxim.deck

import android.util.Base64
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Holds one shared OkHttp client plus the live fetch and socket tables; `handle` dispatches bridge
 * operations and `close` tears everything down once.
 */
internal class ProductNetwork(
    private val sessions: SessionStore,
    private val webViewUserAgent: String,
) : NativeModule {

    /**
     * Per-request state. `settled` becomes true once a first reply (success or error) has gone
     * out. `ended` becomes true once the request is finished, failed or cancelled. `call` is
     * replaced on each followed redirect, so cancelling always reaches the newest call.
     */
    private data class Fetch(
        val id: String,
        val requestId: String,
        val session: SessionStore.Snapshot,
        @Volatile var call: Call,
        val send: (JSONObject) -> Unit,
        val settled: AtomicBoolean = AtomicBoolean(false),
        val ended: AtomicBoolean = AtomicBoolean(false),
        val redirects: AtomicInteger = AtomicInteger(0),
    )

    /**
     * Per-socket state, keyed by the bridge id of the `socket.open` message. `opened` gates
     * `socket.send`; `settled` and `ended` play the same roles as in `Fetch`. `socket` stays null
     * until `newWebSocket` returns or `onOpen` runs.
     */
    internal data class Socket(
        val id: String,
        val session: SessionStore.Snapshot,
        val send: (JSONObject) -> Unit,
        @Volatile var socket: WebSocket? = null,
        val opened: AtomicBoolean = AtomicBoolean(false),
        val settled: AtomicBoolean = AtomicBoolean(false),
        val ended: AtomicBoolean = AtomicBoolean(false),
    )

    private class NetworkException(val code: String, override val message: String) : Exception(message)

    /**
     * Automatic redirects are off so that only file redirects are followed, by hand in
     * `onResponse`. A read timeout of 0 means OkHttp never times out reads, which long streams and
     * idle sockets need. The ping interval keeps WebSockets alive.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Active fetches, keyed by caller-chosen requestId rather than bridge id, so `http.cancel` can
     * find them.
     */
    private val fetches = ConcurrentHashMap<String, Fetch>()
    private val sockets = ConcurrentHashMap<String, Socket>()
    private val closed = AtomicBoolean(false)
    /**
     * Kept as one lambda instance so that `close` can unregister exactly the listener added in
     * `init`.
     */
    private val changed: () -> Unit = { cancelStaleOperations() }

    init {
        sessions.addListener(changed)
    }

    /**
     * Returns false for operations it does not own, so another module can take them. For the five
     * it owns, it always returns true, and every outcome, including failures, reaches the caller
     * through `send`. Any unexpected exception, such as a JSON type error, becomes a generic
     * INVALID_REQUEST reply.
     */
    override fun handle(op: String, id: String, payload: JSONObject, send: (JSONObject) -> Unit): Boolean {
        if (op !in setOf("http.fetch", "http.cancel", "socket.open", "socket.send", "socket.close")) {
            return false
        }
        try {
            if (closed.get()) {
                throw NetworkException("NETWORK_CLOSED", "The native product transport is closed.")
            }
            when (op) {
                "http.fetch" -> fetch(id, payload, send)
                "http.cancel" -> {
                    val requestId = payload.required("requestId")
                    // Removing the entry first means the fetch callback's own `remove(requestId,
                    // operation)` becomes a no-op. `fail` runs before `cancel`, so the
                    // cancellation's `onFailure` finds `ended` already set and sends nothing
                    // further. An unknown id still gets a success reply, with `cancelled` set to
                    // false.
                    val operation = fetches.remove(requestId)
                    if (operation != null) {
                        fail(operation, "REQUEST_CANCELLED", "The request was cancelled.")
                        operation.call.cancel()
                    }
                    send(BridgeMessages.success(id, JSONObject().put("requestId", requestId).put("cancelled", operation != null)))
                }
                "socket.open" -> openSocket(id, payload, send)
                "socket.send" -> {
                    val socketId = payload.required("socketId")
                    val socket = requireSocket(socketId)
                    // An empty text frame is allowed. The 4 MiB cap is measured in UTF-8 bytes,
                    // not in characters.
                    val text = payload.required("text", allowEmpty = true)
                    if (text.toByteArray(Charsets.UTF_8).size > MAX_SOCKET_MESSAGE_BYTES) {
                        throw NetworkException("MESSAGE_TOO_LARGE", "The socket message exceeds the app limit.")
                    }
                    // OkHttp's `send` returns false when it will not queue the message, for
                    // example once the socket is closing. A null socket also lands here.
                    if (socket.socket?.send(text) != true) {
                        throw NetworkException("SOCKET_UNAVAILABLE", "The socket cannot accept this message.")
                    }
                    send(BridgeMessages.success(id, JSONObject().put("socketId", socket.id).put("sent", true)))
                }
                "socket.close" -> {
                    val socketId = payload.required("socketId")
                    val socket = sockets[socketId]
                    // Defaults to the normal-closure code 1000. Codes 1004, 1005, 1006 and 1015
                    // are reserved and must never go out in a close frame. The reason is capped at
                    // 123 bytes because a close payload holds at most 125 bytes, and 2 of them are
                    // the code. An unknown or not-yet-connected socket is not an error: the reply
                    // simply says `closing` is false.
                    val code = payload.optInt("code", 1000)
                    val reason = payload.optString("reason", "")
                    if (code !in 1000..4999 || code in setOf(1004, 1005, 1006, 1015) || reason.toByteArray(Charsets.UTF_8).size > 123) {
                        throw NetworkException("INVALID_CLOSE", "The socket close code or reason is invalid.")
                    }
                    val accepted = socket?.socket?.close(code, reason) == true
                    send(BridgeMessages.success(id, JSONObject().put("socketId", socketId).put("closing", accepted)))
                }
            }
        } catch (error: SessionStore.SessionException) {
            send(BridgeMessages.error(id, error.code, error.message ?: ""))
        } catch (error: NetworkException) {
            send(BridgeMessages.error(id, error.code, error.message))
        } catch (_: Exception) {
            send(BridgeMessages.error(id, "INVALID_REQUEST", "The native request is invalid."))
        }
        return true
    }

    /**
     * Validates the destination, method and body, registers the request under its requestId, and
     * enqueues it. From then on the callback owns the reply.
     */
    private fun fetch(id: String, payload: JSONObject, send: (JSONObject) -> Unit) {
        val url = validateUrl(payload.required("url"), socket = false)
        val snapshot = sessions.requireSession()
        val headers = payload.optJSONObject("headers") ?: JSONObject()
        // Runs before any network work, so a request tagged for another account fails with
        // SESSION_IDENTITY_MISMATCH instead of being sent with the current account's token.
        checkExpectedAccount(headers, snapshot)
        val method = payload.optString("method", "GET").uppercase(Locale.ROOT)
        if (method !in setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")) {
            throw NetworkException("METHOD_NOT_ALLOWED", "The requested HTTP method is not supported.")
        }
        val encoded = if (payload.has("bodyBase64") && !payload.isNull("bodyBase64")) payload.getString("bodyBase64") else null
        // The encoded length is rejected before decoding, so a huge string is never decoded.
        // Base64 uses 4 characters per 3 bytes. The 32 MiB limit (33,554,432 bytes) therefore
        // allows at most 44,739,242 characters, plus 8 characters of slack for padding and line
        // breaks.
        if (encoded != null && encoded.length > (MAX_REQUEST_BYTES.toLong() * 4 / 3 + 8).toInt()) {
            throw NetworkException("BODY_TOO_LARGE", "The request body exceeds the app limit.")
        }
        val bytes = encoded?.let { Base64.decode(it, Base64.DEFAULT) }
        // Rechecks the decoded size. A GET or HEAD with any body, even an empty one, is rejected.
        if (bytes != null && (bytes.size > MAX_REQUEST_BYTES || method in setOf("GET", "HEAD"))) {
            throw NetworkException("INVALID_BODY", "This request body is invalid for the method or exceeds the limit.")
        }
        val contentType = header(headers, "Content-Type")?.toMediaTypeOrNull()
        val body = when {
            bytes != null -> bytes.toRequestBody(contentType)
            // OkHttp requires a request body for POST, PUT and PATCH, so a missing body becomes an
            // empty one carrying the supplied Content-Type.
            method in setOf("POST", "PUT", "PATCH") -> ByteArray(0).toRequestBody(contentType)
            else -> null
        }
        val request = requestBuilder(url, headers, snapshot).method(method, body).build()
        // Falls back to the bridge id. The 1–96 character pattern is checked here, before the id
        // is used as a map key.
        val requestId = payload.optString("requestId", id)
        if (!Regex("[A-Za-z0-9_.:-]{1,96}").matches(requestId)) {
            throw NetworkException("INVALID_REQUEST", "The request identifier is invalid.")
        }
        val operation = Fetch(id, requestId, snapshot, client.newCall(request), send)
        // `putIfAbsent` makes a second concurrent fetch with the same requestId fail. The first
        // one is left untouched.
        if (fetches.putIfAbsent(requestId, operation) != null) {
            throw NetworkException("REQUEST_EXISTS", "This request is already active.")
        }
        // This check comes after registration on purpose. A session change before registration
        // could not have been seen by `cancelStaleOperations`, and any change after registration
        // will be.
        if (!sessions.isCurrent(snapshot)) {
            fetches.remove(requestId, operation)
            throw NetworkException("SESSION_CHANGED", "The account changed before the request started.")
        }

        val stream = payload.optBoolean("stream", false)
        operation.call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fetches.remove(requestId, operation)
                // Reports SESSION_CHANGED instead of NETWORK_ERROR when the session moved on,
                // since a stale-session cancel also arrives here. If the operation already ended,
                // `fail` sends nothing.
                fail(operation, if (sessions.isCurrent(snapshot)) "NETWORK_ERROR" else "SESSION_CHANGED", if (sessions.isCurrent(snapshot)) "The product request failed." else "The account changed during this request.")
            }

            override fun onResponse(call: Call, response: Response) {
                // Follows a redirect only for GET or HEAD, only for statuses 301, 302, 303, 307
                // and 308, and only when the responding URL is a policy file host or the
                // chatgpt.com `/backend-api/files/` path. Every other response, including other
                // redirects, is passed through as is.
                if (method in setOf("GET", "HEAD") &&
                    response.code in setOf(301, 302, 303, 307, 308) &&
                    (ProductNetworkPolicy.fileHost(response.request.url.host) ||
                        (response.request.url.host == "chatgpt.com" &&
                            response.request.url.encodedPath.startsWith("/backend-api/files/")))) {
                    try {
                        ensureCurrent(snapshot)
                        // The counter lives on the operation, so it spans the whole chain:
                        // redirects 1 to 3 are followed, and the fourth fails with REDIRECT_LIMIT.
                        if (operation.redirects.incrementAndGet() > 3) {
                            throw NetworkException("REDIRECT_LIMIT", "Too many file redirects.")
                        }
                        val location = response.header("Location") ?: throw NetworkException("INVALID_REDIRECT", "The file redirect has no destination.")
                        // Resolves a relative Location against the current URL. The target must
                        // pass the general destination policy and the file-host rule again.
                        val next = response.request.url.resolve(location) ?: throw NetworkException("INVALID_REDIRECT", "The file redirect is invalid.")
                        validateUrl(next.toString(), socket = false)
                        val files = ProductNetworkPolicy.fileHost(next.host) || (next.host == "chatgpt.com" && next.encodedPath.startsWith("/backend-api/files/"))
                        if (!files) {
                            throw NetworkException("DESTINATION_NOT_ALLOWED", "The file redirect is outside the permitted file hosts.")
                        }
                        response.close()
                        // The follow-up is rebuilt through `requestBuilder`, so a non-product file
                        // host gets no credentials. It carries no body. Reusing `this` as the
                        // callback sends the new response through this same logic.
                        operation.call = client.newCall(requestBuilder(next, headers, snapshot).method(method, null).build())
                        // If a cancel or session change ended the operation while this redirect
                        // was being handled, the new call is cancelled instead of enqueued.
                        if (operation.ended.get()) operation.call.cancel() else operation.call.enqueue(this)
                        return
                    } catch (error: Exception) {
                        response.close()
                        fetches.remove(requestId, operation)
                        // Any failure while following is reported with the NetworkException's code
                        // when there is one, otherwise INVALID_REDIRECT. The message is always the
                        // same generic text.
                        fail(operation, (error as? NetworkException)?.code ?: "INVALID_REDIRECT", "The file redirect could not be followed.")
                        return
                    }
                }
                // `use` closes the response on every path, and `finally` deregisters the request
                // once the body is consumed or has failed.
                response.use {
                    try {
                        ensureCurrent(snapshot)
                        if (ProductNetworkPolicy.productHost(response.request.url.host)) {
                            captureCookies(response, snapshot)
                        }
                        // A 401 from a product host flags the session for refresh. The response
                        // itself is still delivered to the caller as a normal status.
                        if (response.code == 401 && ProductNetworkPolicy.productHost(response.request.url.host)) {
                            sessions.markRefreshRequired(snapshot)
                        }
                        val event = responseMetadata(requestId, response)
                        val source = response.body
                        // Streaming mode sends status and headers as the success reply first. The
                        // body then follows as `http.chunk` events of up to 32 KiB,
                        // base64-encoded, and finally one `http.end` event.
                        if (stream) {
                            event.put("stream", true)
                            if (operation.settled.compareAndSet(false, true)) {
                                send(BridgeMessages.success(id, event))
                            }
                            val input = source.byteStream()
                            val buffer = ByteArray(STREAM_CHUNK_BYTES)
                            // Rechecks `ended` and the session before each read and before each
                            // send. A cancel or session change therefore stops chunks between
                            // reads, even though a blocked read can only be interrupted by
                            // cancelling the call.
                            while (!operation.ended.get()) {
                                ensureCurrent(snapshot)
                                val count = input.read(buffer)
                                if (count == -1) break
                                if (count > 0 && !operation.ended.get()) {
                                    ensureCurrent(snapshot)
                                    send(BridgeMessages.event(id, "http.chunk", JSONObject()
                                        .put("requestId", requestId)
                                        .put("bodyBase64", Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP))))
                                }
                            }
                            ensureCurrent(snapshot)
                            // The compare-and-set stops `http.end` from following an `http.error`
                            // that `fail` has already sent.
                            if (operation.ended.compareAndSet(false, true)) {
                                send(BridgeMessages.event(id, "http.end", JSONObject().put("requestId", requestId)))
                            }
                        } else {
                            val buffered = source.byteStream().use { input ->
                                val output = ByteArrayOutputStream()
                                val chunk = ByteArray(STREAM_CHUNK_BYTES)
                                while (true) {
                                    ensureCurrent(snapshot)
                                    val count = input.read(chunk)
                                    if (count == -1) break
                                    // Buffered mode caps the whole body at 32 MiB. A body of
                                    // exactly 33,554,432 bytes passes; one more byte fails with
                                    // RESPONSE_TOO_LARGE.
                                    if (output.size().toLong() + count > MAX_RESPONSE_BYTES) {
                                        throw NetworkException("RESPONSE_TOO_LARGE", "The response exceeds the app limit. Use streaming.")
                                    }
                                    output.write(chunk, 0, count)
                                }
                                output.toByteArray()
                            }
                            ensureCurrent(snapshot)
                            event.put("bodyBase64", Base64.encodeToString(buffered, Base64.NO_WRAP))
                            if (operation.settled.compareAndSet(false, true)) {
                                send(BridgeMessages.success(id, event))
                            }
                            // Marks the request ended, so a later cancel or session change sends
                            // nothing more.
                            operation.ended.set(true)
                        }
                    } catch (error: NetworkException) {
                        // Reaches the caller as an error reply if nothing was sent yet, or as an
                        // `http.error` event once a streaming success has gone out.
                        fail(operation, error.code, error.message)
                    } catch (_: Exception) {
                        fail(operation, if (sessions.isCurrent(snapshot)) "NETWORK_ERROR" else "SESSION_CHANGED", if (sessions.isCurrent(snapshot)) "The response could not be read." else "The account changed during this request.")
                    } finally {
                        fetches.remove(requestId, operation)
                    }
                }
            }
        })
    }

    /**
     * Validates the URL and subprotocols, builds the upgrade request with session headers,
     * registers the socket state, and starts the connection. The open result arrives later, from
     * the listener.
     */
    private fun openSocket(id: String, payload: JSONObject, send: (JSONObject) -> Unit) {
        val requestedUrl = payload.required("url")
        val url = validateUrl(requestedUrl, socket = true)
        val snapshot = sessions.requireSession()
        val headers = payload.optJSONObject("headers") ?: JSONObject()
        checkExpectedAccount(headers, snapshot)
        val requestedProtocols = payload.optJSONArray("protocols")
        // The lambda throws the NetworkException itself, so a list of more than 16 protocols
        // yields INVALID_PROTOCOL instead of an IllegalArgumentException.
        require(requestedProtocols == null || requestedProtocols.length() <= 16) {
            throw NetworkException("INVALID_PROTOCOL", "Too many socket protocols were requested.")
        }
        val protocols = mutableListOf<String>()
        for (index in 0 until (requestedProtocols?.length() ?: 0)) {
            val value = requestedProtocols!!.getString(index)
            // Caller-supplied entries with the `openai-bearer.` or `codex-client.` prefixes are
            // dropped silently, so only the code below can add them.
            if (value.startsWith("openai-bearer.") || value.startsWith("codex-client.")) continue
            // Each remaining entry must be an HTTP token of 1–128 characters. Duplicates are
            // dropped, and the first occurrence keeps its place.
            if (!Regex("[!#$%&'*+.^_`|~0-9a-zA-Z-]{1,128}").matches(value)) {
                throw NetworkException("INVALID_PROTOCOL", "The socket protocol is invalid.")
            }
            if (value !in protocols) protocols.add(value)
        }
        // For the cloud host, `codex-app-server` is placed first if missing. A client marker and a
        // bearer entry carrying the access token are appended, so the token travels in the
        // protocol header.
        if (url.host == CLOUD_HOST) {
            if ("codex-app-server" !in protocols) protocols.add(0, "codex-app-server")
            protocols.add("codex-client.android-prototype")
            protocols.add("openai-bearer.${snapshot.accessToken}")
        }
        val builder = requestBuilder(url, headers, snapshot)
        if (url.host == CLOUD_HOST) builder.header("X-OpenAI-Product-Sku", "codex")
        if (protocols.isNotEmpty()) {
            builder.header("Sec-WebSocket-Protocol", protocols.joinToString(", "))
        }
        val state = Socket(id, snapshot, send)
        // Sockets are keyed by bridge id, so reusing an id that is still active fails. The session
        // recheck that follows mirrors the one in `fetch`.
        if (sockets.putIfAbsent(id, state) != null) {
            throw NetworkException("SOCKET_EXISTS", "This socket is already active.")
        }
        if (!sessions.isCurrent(snapshot)) {
            sockets.remove(id, state)
            throw NetworkException("SESSION_CHANGED", "The account changed before the socket started.")
        }
        val socket = client.newWebSocket(builder.build(), object : WebSocketListener() {
            // Stores the socket before checking the session or `ended`, so a concurrent cancel
            // path can find it. A late change cancels the socket right away and fails with
            // SESSION_CHANGED.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                state.socket = webSocket
                if (!sessions.isCurrent(snapshot) || state.ended.get()) {
                    webSocket.cancel()
                    failSocket(state, "SESSION_CHANGED", "The account changed before the socket opened.")
                    return
                }
                try {
                    // `captureCookies` throws when the session stopped being current, which is why
                    // the failure is reported as SESSION_CHANGED.
                    captureCookies(response, snapshot)
                } catch (_: Exception) {
                    webSocket.cancel()
                    failSocket(state, "SESSION_CHANGED", "The session changed while opening the socket.")
                    return
                }
                state.opened.set(true)
                val negotiated = response.header("Sec-WebSocket-Protocol").orEmpty()
                // Reports the negotiated protocol only if it was one that was offered and it
                // contains no part of the access token. Anything else is reported as an empty
                // string, so the token never reaches the caller.
                val safeProtocol = negotiated.takeIf {
                    it in protocols &&
                        !it.startsWith("openai-bearer.") &&
                        !it.contains(snapshot.accessToken)
                }.orEmpty()
                if (state.settled.compareAndSet(false, true)) {
                    send(BridgeMessages.success(id, JSONObject().put("socketId", id).put("url", requestedUrl).put("protocol", safeProtocol)))
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!sessions.isCurrent(snapshot)) {
                    webSocket.cancel()
                    failSocket(state, "SESSION_CHANGED", "The account changed during this socket connection.")
                    return
                }
                // Incoming messages are capped at the 32 MiB response limit, larger than the 4 MiB
                // outgoing limit. A message over the cap kills the connection. Messages arriving
                // after the socket ended are dropped.
                if (text.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) {
                    webSocket.cancel()
                    failSocket(state, "MESSAGE_TOO_LARGE", "The socket message exceeds the app limit.")
                } else if (!state.ended.get()) {
                    send(BridgeMessages.event(id, "socket.message", JSONObject().put("socketId", id).put("text", text)))
                }
            }

            // Any binary frame ends the socket with BINARY_SOCKET_UNSUPPORTED.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                webSocket.cancel()
                failSocket(state, "BINARY_SOCKET_UNSUPPORTED", "Deck accepts text socket messages only.")
            }

            // Replying with the peer's code and reason completes the close handshake. A peer that
            // gave no code is reported as 1005, which may not be sent, so the reply says 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(if (code == 1005) 1000 else code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(id, state)
                // Only the first terminal path reports. `compareAndSet` fails when `settled` is
                // already true, meaning the open reply went out, so the close is sent as a
                // `socket.close` event with the token redacted from the reason. Otherwise the
                // socket never opened, and the pending open gets a SOCKET_CLOSED error reply.
                if (state.ended.compareAndSet(false, true)) {
                    if (!state.settled.compareAndSet(false, true)) {
                        send(BridgeMessages.event(id, "socket.close", JSONObject()
                            .put("socketId", id).put("code", code).put("reason", reason.replace(snapshot.accessToken, "[redacted]"))))
                    } else {
                        send(BridgeMessages.error(id, "SOCKET_CLOSED", "The socket closed before it opened."))
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A stale session takes priority over the HTTP status. A 401 on the upgrade also
                // flags the session for refresh before the failure is reported.
                val code = when {
                    !sessions.isCurrent(snapshot) -> "SESSION_CHANGED"
                    response?.code == 401 -> "SESSION_REFRESH_REQUIRED"
                    response?.code == 403 -> "SERVICE_FORBIDDEN"
                    else -> "SOCKET_ERROR"
                }
                if (code == "SESSION_REFRESH_REQUIRED") {
                    sessions.markRefreshRequired(snapshot)
                }
                val message = when (code) {
                    "SESSION_REFRESH_REQUIRED" -> "The service returned HTTP 401. Refresh in the canonical ChatGPT WebView."
                    "SESSION_CHANGED" -> "The account changed during this socket connection."
                    "SERVICE_FORBIDDEN" -> "The service rejected this Android socket connection with HTTP 403."
                    else -> "The socket connection failed."
                }
                failSocket(state, code, message)
                response?.close()
            }
        })
        // `onOpen` stores the same object; this assignment covers the window before it runs. If a
        // stale-session sweep or `close` found `socket` still null and only marked the state
        // ended, the socket is cancelled here.
        state.socket = socket
        if (state.ended.get() || !sessions.isCurrent(snapshot)) {
            socket.cancel()
        }
    }

    /**
     * Builds a request with headers chosen by destination. Non-product hosts get only
     * content-type, content-md5, range, if-match, if-none-match and `x-ms-`/`x-amz-` headers, plus
     * the user agent. Product hosts get the policy-filtered caller headers, then the session
     * token, account id, user agent, cloud task headers and WebView cookies. Because `header`
     * replaces earlier values, the session headers set later always override same-named caller
     * headers. Non-string header values are skipped.
     */
    internal fun requestBuilder(url: HttpUrl, supplied: JSONObject, snapshot: SessionStore.Snapshot): Request.Builder {
        val builder = Request.Builder().url(url)
        if (!ProductNetworkPolicy.productHost(url.host)) {
            val names = setOf("content-type", "content-md5", "range", "if-match", "if-none-match")
            for (key in supplied.keys()) {
                val normalized = key.lowercase(Locale.ROOT)
                if ((normalized in names || normalized.startsWith("x-ms-") || normalized.startsWith("x-amz-")) &&
                    supplied.opt(key) is String) {
                    builder.header(key, supplied.getString(key))
                }
            }
            // This is not a product destination, so it must not receive session credentials.
            return builder.header("User-Agent", webViewUserAgent)
        }
        for (key in supplied.keys()) {
            val value = supplied.opt(key)
            if (!ProductNetworkPolicy.permitsRendererHeader(key) || value !is String) continue
            builder.header(key, value)
        }
        builder.header("Authorization", "Bearer ${snapshot.accessToken}")
        builder.header("ChatGPT-Account-Id", snapshot.accountId)
        // Send the WebView's user agent instead of OkHttp's default one.
        builder.header("User-Agent", webViewUserAgent)
        if (header(supplied, "x-openai-web-frontend") == "codex_webview") {
            builder.header("originator", "Codex Browser")
        }
        ProductNetworkPolicy.cloudTaskHeaders(url).forEach { (key, value) ->
            builder.header(key, value)
        }
        // Attach the WebView's cookies for this URL.
        val cookies = CookieManager.getInstance().getCookie(url.toString())
        if (!cookies.isNullOrBlank()) {
            builder.header("Cookie", cookies)
        }
        return builder
    }

    /**
     * Converts the policy's rejection into a NetworkException with the same code, so `handle`
     * reports it directly.
     */
    private fun validateUrl(value: String, socket: Boolean): HttpUrl {
        return try {
            ProductNetworkPolicy.destination(value, socket)
        } catch (error: ProductNetworkPolicy.Rejection) {
            throw NetworkException(error.code, error.message ?: "The product destination is invalid.")
        }
    }

    /**
     * Takes the first of the three account headers present, matching names without regard to case.
     * With none present, there is nothing to check.
     */
    private fun checkExpectedAccount(headers: JSONObject, snapshot: SessionStore.Snapshot) {
        val expected = header(headers, "X-OpenAI-Expected-Account-Id")
            ?: header(headers, "X-OpenAI-Expected-ChatGPT-Account-Id")
            ?: header(headers, "ChatGPT-Account-Id")
        if (expected != null && expected != snapshot.accountId) {
            throw NetworkException("SESSION_IDENTITY_MISMATCH", "The request belongs to a different account.")
        }
    }

    /**
     * The Set-Cookie headers are written into the WebView cookie store under the response URL and
     * flushed. `withCurrent` reports whether this was applied for the still-current snapshot; if
     * not, SESSION_CHANGED is thrown.
     */
    internal fun captureCookies(response: Response, snapshot: SessionStore.Snapshot) {
        val applied = sessions.withCurrent(snapshot) {
            val cookieManager = CookieManager.getInstance()
            response.headers("Set-Cookie").forEach { cookieManager.setCookie(response.request.url.toString(), it) }
            cookieManager.flush()
        }
        if (!applied) {
            throw NetworkException("SESSION_CHANGED", "The account changed before the response cookies could be applied.")
        }
    }

    /**
     * Copies response headers except the private set, with repeated headers joined by ", ". The
     * URL is that of the final request, so it reflects any followed file redirect.
     */
    private fun responseMetadata(id: String, response: Response): JSONObject {
        val headers = JSONObject()
        response.headers.names().forEach { name ->
            val normalized = name.lowercase(Locale.ROOT)
            if (normalized !in PRIVATE_RESPONSE_HEADERS) {
                headers.put(name, response.headers(name).joinToString(", "))
            }
        }
        return JSONObject()
            .put("requestId", id)
            .put("status", response.code)
            .put("statusText", response.message)
            .put("headers", headers)
            .put("url", response.request.url.toString())
    }

    /**
     * A socket is usable only if it is registered, its session is still current, it has opened and
     * it has not ended.
     */
    private fun requireSocket(id: String): Socket {
        val state = sockets[id] ?: throw NetworkException("SOCKET_UNAVAILABLE", "The socket does not exist.")
        ensureCurrent(state.session)
        if (!state.opened.get() || state.ended.get()) {
            throw NetworkException("SOCKET_UNAVAILABLE", "The socket is not open.")
        }
        return state
    }

    private fun ensureCurrent(snapshot: SessionStore.Snapshot) {
        if (!sessions.isCurrent(snapshot)) {
            throw NetworkException("SESSION_CHANGED", "The account changed during the operation.")
        }
    }

    /**
     * The `ended` compare-and-set lets exactly one failure through. It becomes an error reply if
     * no reply was sent yet, or an `http.error` event after a streaming success.
     */
    private fun fail(operation: Fetch, code: String, message: String) {
        if (!operation.ended.compareAndSet(false, true)) return
        if (operation.settled.compareAndSet(false, true)) {
            operation.send(BridgeMessages.error(operation.id, code, message))
        } else {
            operation.send(BridgeMessages.event(operation.id, "http.error", JSONObject()
                .put("requestId", operation.requestId)
                .put("code", code)
                .put("message", message)))
        }
    }

    /**
     * Deregisters even when already ended, then follows the same reply-or-event rule as `fail`,
     * using `socket.error` events.
     */
    internal fun failSocket(state: Socket, code: String, message: String) {
        sockets.remove(state.id, state)
        if (!state.ended.compareAndSet(false, true)) return
        if (state.settled.compareAndSet(false, true)) {
            state.send(BridgeMessages.error(state.id, code, message))
        } else {
            state.send(BridgeMessages.event(state.id, "socket.error", JSONObject()
                .put("socketId", state.id)
                .put("code", code)
                .put("message", message)))
        }
    }

    /**
     * Runs on every session change. It fails and cancels each fetch or socket whose snapshot is no
     * longer current, and leaves operations on the current session alone.
     */
    private fun cancelStaleOperations() {
        fetches.values.filter { !sessions.isCurrent(it.session) }.forEach { operation ->
            fetches.remove(operation.requestId, operation)
            operation.call.cancel()
            fail(operation, "SESSION_CHANGED", "The account or session changed during the request.")
        }
        sockets.values.filter { !sessions.isCurrent(it.session) }.forEach { socket ->
            socket.socket?.cancel()
            failSocket(socket, "SESSION_CHANGED", "The account or session changed during the socket connection.")
        }
    }

    /**
     * Idempotent through `closed`. Each pending fetch and socket gets one NETWORK_CLOSED report
     * before its call is cancelled. The dispatcher is then shut down and pooled connections are
     * evicted, so the client is not reused.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        sessions.removeListener(changed)
        fetches.values.forEach {
            fail(it, "NETWORK_CLOSED", "The native product transport was closed.")
            it.call.cancel()
        }
        fetches.clear()
        sockets.values.forEach {
            it.socket?.cancel()
            failSocket(it, "NETWORK_CLOSED", "The native product transport was closed.")
        }
        sockets.clear()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    /**
     * Accepts only String values: numbers, nulls and missing keys all fail. With `allowEmpty`,
     * empty or blank strings are allowed; otherwise they are rejected.
     */
    private fun JSONObject.required(key: String, allowEmpty: Boolean = false): String {
        val value = opt(key)
        require(value is String && (allowEmpty || value.isNotBlank())) {
            throw NetworkException("INVALID_REQUEST", "Required request field $key is missing.")
        }
        return value
    }

    /**
     * Finds the first key that matches the name without regard to case, and returns null when that
     * value is not a String.
     */
    private fun header(headers: JSONObject, name: String): String? {
        val key = headers.keys().asSequence().firstOrNull { it.equals(name, ignoreCase = true) } ?: return null
        return headers.opt(key) as? String
    }

    companion object {
        /**
         * 32 MiB is 33,554,432 bytes, shared by request bodies, buffered responses and incoming
         * socket messages. Outgoing socket messages are capped at 4 MiB.
         */
        private const val MAX_REQUEST_BYTES = 32 * 1024 * 1024
        private const val MAX_RESPONSE_BYTES = 32 * 1024 * 1024
        private const val MAX_SOCKET_MESSAGE_BYTES = 4 * 1024 * 1024
        /**
         * A full 32 KiB chunk encodes to 43,692 base64 characters per `http.chunk` event.
         */
        private const val STREAM_CHUNK_BYTES = 32 * 1024
        private const val CLOUD_HOST = "codex-cloud-backend.chatgpt.com"
        /**
         * Compared against lowercased names, so these headers are stripped in any casing.
         */
        private val PRIVATE_RESPONSE_HEADERS = setOf(
            "set-cookie",
            "set-cookie2",
            "authorization",
            "x-oai-is-update",
        )
    }
}
