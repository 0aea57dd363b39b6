/*
 * Hosts the renderer WebView and a hidden account WebView, and routes the renderer's JSON bridge
 * requests to native handlers. A request enters onRendererMessage, is checked by BridgePolicy and
 * recorded in pending. It is then offered in turn to the native modules, UpdateManager, the
 * account and session ops, and finally the artifact and voice ops. Answers go back through
 * onNativeRemote, which logs finished requests for diagnostics and posts on the main thread.
 * Sessions come from the account WebView: postSession makes it fetch its session and post it to
 * onAccountMessage, which signs in or completes the refresh whose nonce refreshNonce holds.
 * Renderer subresources are served from the runtime's files or, failing that, fetched through
 * SubresourcePolicy.
 */
package ax.maxim.deck

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import ax.maxim.deck.updates.UpdateManager
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The main screen: the downloaded renderer in a WebView, joined to the native modules over the
 * JSON bridge.
 */
class MainActivity : Activity() {
    private lateinit var sessions: SessionStore
    private lateinit var renderer: ContentWebView
    private lateinit var account: WebView
    private lateinit var accountPage: AccountPage
    private val refresh = SessionRefresh()
    /** The nonce of the refresh that the account page has to answer, if one is under way. */
    private var refreshNonce: String? = null
    /**
     * Tried in list order by onRendererMessage; the first whose handle returns true owns the op
     * and answers through onNativeRemote.
     */
    private lateinit var modules: List<NativeModule>
    private lateinit var network: ProductNetwork
    private lateinit var artifacts: ArtifactDownloader
    private lateinit var voice: VoiceAudioRoute
    /** Subresources and voice settings; redirects are not followed, so each URL is the one checked. */
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    /** The artifact.save request waiting for the user's chosen document: its id and URL. */
    private var artifact: Pair<String, String>? = null
    /**
     * Written on an OkHttp callback thread by voice.catalog and read on the main thread by
     * voice.select. It stays null until a catalog loads, so voice.select fails before then.
     */
    @Volatile private var catalog: VoiceCatalog.Catalog? = null
    /**
     * A single background thread, so pasted images are read one at a time off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Taken from the latest valid renderer request. Every reply and event is posted through it, so
     * nothing reaches the renderer before its first request.
     */
    @Volatile private var replyProxy: JavaScriptReplyProxy? = null
    /**
     * True between onResume and onPause. The clipboard module reads it through a lambda, so it
     * always sees the current value.
     */
    @Volatile private var inFront = false
    /** Requests still waiting for their reply: the op and when it arrived, for diagnostics. */
    private val pending = ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * Finishes the activity on BackgroundService.CLOSE; registered in onCreate and unregistered in
     * onDestroy.
     */
    private val close = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateManager.beginSession(this)
        sessions = SessionStore(this)
        renderer = ContentWebView(this, ::pasteImage)
        renderer.settings.javaScriptEnabled = true
        renderer.settings.domStorageEnabled = true
        // The renderer's origin serves the runtime's files, with a type from the file name.
        val files = WebViewAssetLoader.Builder().addPathHandler("/") { path ->
            try {
                // A null charset leaves the encoding to the WebView. A path that fails to open
                // gives null, so the request falls through to subresource.
                WebResourceResponse(
                    URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream",
                    null,
                    UpdateManager.open(this, path),
                )
            } catch (_: IOException) {
                null
            }
        }.build()
        renderer.webViewClient = object : WebViewClient() {
            // Runs off the main thread, so subresource may block on the network. Runtime files
            // win, and subresource always returns a response, so no request is left for the
            // WebView to load itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                files.shouldInterceptRequest(request.url) ?: subresource(request.url.toString())
        }
        // Product requests carry the renderer's own user agent.
        network = ProductNetwork(sessions, renderer.settings.userAgentString)
        modules = listOf(NativeClipboard(this) { inFront }, network, RemoteCodex(this))
        artifacts = ArtifactDownloader(this, sessions)
        voice = VoiceAudioRoute(this)
        // Injects the BRIDGE object only for the renderer origin; onRendererMessage checks the
        // origin and frame again. It is added before the boot page loads, so the object exists
        // when that page runs.
        WebViewCompat.addWebMessageListener(renderer, BRIDGE, setOf(BridgePolicy.RENDERER_ORIGIN), ::onRendererMessage)
        // The account page signs in on chatgpt.com; once it has loaded, it posts the session.
        account = WebView(this)
        account.settings.javaScriptEnabled = true
        account.settings.domStorageEnabled = true
        // Gone until account.show, but it can still load and post a session while hidden, which
        // session.refresh uses.
        account.visibility = View.GONE
        account.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Only pages on the account origin are asked for their session; about:blank and
                // other sites post nothing.
                if (url.startsWith(BridgePolicy.ACCOUNT_ORIGIN + "/")) postSession()
            }
        }
        accountPage = AccountPage(account)
        WebViewCompat.addWebMessageListener(account, ACCOUNT_BRIDGE, setOf(BridgePolicy.ACCOUNT_ORIGIN), ::onAccountMessage)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // Both views split the height by weight; a GONE view takes no space, so the visible one
        // fills the screen.
        layout.addView(renderer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(account, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        UpdateManager.addSettings(this, layout)
        setContentView(layout)
        // Not exported, so only this app can deliver the close broadcast.
        ContextCompat.registerReceiver(this, close, IntentFilter(BackgroundService.CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED)
        renderer.loadUrl("${BridgePolicy.RENDERER_ORIGIN}/prototype/boot.html")
    }

    private fun onRendererMessage(view: WebView, message: WebMessageCompat, origin: Uri, isMainFrame: Boolean, proxy: JavaScriptReplyProxy) {
        // Messages from another origin or from a subframe are dropped with no reply at all.
        if (!BridgePolicy.trustedRenderer(origin.toString(), isMainFrame)) return
        val request = json(message) ?: return
        if (!BridgePolicy.validRequest(request)) return
        replyProxy = proxy
        val op = request.getString("op")
        val id = request.getString("id")
        val payload = request.optJSONObject("payload") ?: JSONObject()
        // Recorded before dispatch, so the reply can be timed and logged by onNativeRemote
        // whenever and on whatever thread it arrives.
        pending[id] = op to SystemClock.elapsedRealtime()
        try {
            if (modules.any { it.handle(op, id, payload, ::onNativeRemote) }) return
            // UpdateManager.bridge returns a result only for ops it serves, and that result is
            // answered at once as a success.
            UpdateManager.bridge(this, op, payload)?.let {
                onNativeRemote(BridgeMessages.success(id, it))
                return
            }
            if (account(op, id) || media(op, id, payload)) return
            onNativeRemote(BridgeMessages.error(id, "INVALID_REQUEST", "Unknown native operation."))
        } catch (_: JSONException) {
            onNativeRemote(BridgeMessages.error(id, "INVALID_REQUEST", "The native request is invalid."))
        }
    }

    /** The renderer's account and session ops. */
    private fun account(op: String, id: String): Boolean {
        when (op) {
            "session.status" -> onNativeRemote(BridgeMessages.success(id, sessions.status()))
            "session.sign-out" -> {
                sessions.clear()
                onNativeRemote(BridgeMessages.success(id, sessions.status()))
            }
            "session.refresh" -> refresh.begin { onNativeRemote(it.put("id", id)) }?.let {
                refreshNonce = it
                // An account page already on the account origin is asked now. Otherwise showing it
                // loads a page whose onPageFinished posts the session with this nonce.
                if (account.url?.startsWith(BridgePolicy.ACCOUNT_ORIGIN + "/") == true) postSession() else accountPage.show()
            }
            "account.show" -> {
                // Swapping visibility gives the account page the screen; account.hide reverses the
                // swap.
                renderer.visibility = View.GONE
                account.visibility = View.VISIBLE
                accountPage.show()
                onNativeRemote(BridgeMessages.success(id))
            }
            "account.hide" -> {
                accountPage.hide()
                account.visibility = View.GONE
                renderer.visibility = View.VISIBLE
                onNativeRemote(BridgeMessages.success(id))
            }
            else -> return false
        }
        return true
    }

    /** Artifact downloads and voice. */
    private fun media(op: String, id: String, payload: JSONObject): Boolean {
        when (op) {
            "artifact.save" -> {
                val url = payload.getString("url")
                val name = payload.optString("name", "artifact")
                // Only one save may wait for the picker, because onActivityResult matches its
                // result through this single slot.
                if (artifact != null) {
                    onNativeRemote(BridgeMessages.error(id, "REQUEST_EXISTS", "Another artifact is waiting for its destination."))
                } else {
                    artifact = id to url
                    // The picker gets a type guessed from the name. The download starts only once
                    // onActivityResult has the chosen document.
                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name), SAVE_ARTIFACT)
                }
            }
            "voice.catalog" -> voiceRequest(id, VoiceCatalog.catalogUrl(payload.getString("language")), "GET") { body ->
                val parsed = VoiceCatalog.parse(JSONObject(body))
                catalog = parsed
                val voices = JSONArray()
                parsed.voices.forEach { voices.put(JSONObject().put("voice", it.slug).put("name", it.name).put("description", it.description)) }
                // A missing selection is sent as JSON null, so the selected key is always present.
                JSONObject().put("selected", parsed.selected ?: JSONObject.NULL).put("voices", voices)
            }
            "voice.select" -> {
                val slug = payload.getString("slug")
                // A slug is accepted only against the last fetched catalog. With no catalog, or if
                // selectionUrl throws for the slug, url stays null.
                val url = catalog?.let { runCatching { VoiceCatalog.selectionUrl(it, slug) }.getOrNull() }
                if (url == null) {
                    onNativeRemote(BridgeMessages.error(id, "INVALID_REQUEST", "Choose a voice from the current catalog."))
                } else {
                    voiceRequest(id, url, "POST") { JSONObject().put("selected", slug) }
                }
            }
            "voice.audio" -> {
                val active = payload.getBoolean("active")
                // Switches the audio route and echoes the requested state back.
                if (active) voice.activate() else voice.release()
                onNativeRemote(BridgeMessages.success(id, JSONObject().put("active", active)))
            }
            else -> return false
        }
        return true
    }

    /** A voice settings request with the session's credentials, answered by what [result] makes of its body. */
    private fun voiceRequest(id: String, url: String, method: String, result: (String) -> JSONObject) {
        // Building fails when requireSession throws. The SessionException becomes the reply, with
        // its own code, and no call is made.
        val request = try {
            network.requestBuilder(url.toHttpUrl(), JSONObject(), sessions.requireSession())
                .method(method, if (method == "GET") null else ByteArray(0).toRequestBody())
                .build()
        } catch (error: SessionStore.SessionException) {
            onNativeRemote(BridgeMessages.error(id, error.code, error.message))
            return
        }
        // Both callbacks run on OkHttp threads and answer through onNativeRemote, which moves the
        // post to the main thread.
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onNativeRemote(BridgeMessages.error(id, "NETWORK_ERROR", "The voice settings request failed."))

            override fun onResponse(call: Call, response: Response) = onNativeRemote(try {
                // use closes the response on every path. A non-2xx status fails check, and that,
                // or result throwing, becomes NETWORK_ERROR.
                response.use {
                    check(response.isSuccessful)
                    BridgeMessages.success(id, result(response.body.string()))
                }
            } catch (_: Exception) {
                BridgeMessages.error(id, "NETWORK_ERROR", "The voice settings response was not usable.")
            })
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != SAVE_ARTIFACT) return
        // Results for other request codes, or with no save waiting, are ignored.
        val (id, url) = artifact ?: return
        // Cleared before the outcome is known, so a cancelled or failed save frees the slot for
        // the next artifact.save.
        artifact = null
        val destination = data?.data
        if (resultCode != RESULT_OK || destination == null) {
            onNativeRemote(BridgeMessages.error(id, "DOWNLOAD_CANCELLED", "No destination was chosen."))
            return
        }
        // save reports null on success or an error code, which becomes the reply's error code.
        artifacts.save(url, destination) { code ->
            onNativeRemote(if (code == null) BridgeMessages.success(id, JSONObject().put("saved", true))
                else BridgeMessages.error(id, code, "The artifact could not be saved."))
        }
    }

    /**
     * A renderer subresource that is not one of its files: fetched only where SubresourcePolicy
     * allows it (with the session's credentials on chatgpt.com), and served only as an image or
     * audio. Anything else is refused.
     */
    private fun subresource(value: String): WebResourceResponse {
        // An empty 403 response, returned for every refusal and failure, so the WebView never
        // loads the URL on its own.
        val refused = WebResourceResponse("text/plain", null, 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        // The policy maps or rejects the URL. A path and query under /__codex-api/ become the same
        // under the product host's /backend-api/; private or local hosts give null.
        val url = SubresourcePolicy.destination(value) ?: return refused
        return try {
            // Only the product host gets session credentials; if requireSession throws, the catch
            // below refuses the request.
            val request = if (url.host == "chatgpt.com") network.requestBuilder(url, JSONObject(), sessions.requireSession()) else Request.Builder().url(url)
            // Blocking is acceptable because shouldInterceptRequest runs off the main thread.
            // Redirects come back unfollowed, and a 3xx status is not successful, so it is
            // refused.
            val response = http.newCall(request.build()).execute()
            val type = response.body.contentType()
            // Refused unless the status is 2xx and the declared type is allowed; for example,
            // image/png passes while text/html gets the 403.
            if (!response.isSuccessful || type == null || !SubresourcePolicy.mimeAllowed("${type.type}/${type.subtype}")) {
                response.close()
                return refused
            }
            // The type is rebuilt without parameters and the charset is passed separately. The
            // body stream stays open for the WebView to read.
            WebResourceResponse("${type.type}/${type.subtype}", type.charset()?.name(), response.code,
                response.message.ifEmpty { "OK" }, emptyMap(), response.body.byteStream())
        } catch (_: Exception) {
            refused
        }
    }

    /** Makes the account page post its session, with the nonce of a refresh under way. */
    private fun postSession() {
        // quote turns the nonce into a JavaScript string literal. With no refresh under way the
        // literal null is sent, and onAccountMessage reads that as a sign-in.
        val nonce = refreshNonce?.let(JSONObject::quote) ?: "null"
        // The page fetches its own session with its cookies and posts the nonce and session
        // together as one JSON string to the account bridge.
        account.evaluateJavascript(
            "fetch('/api/auth/session', {credentials: 'include'})" +
                ".then(function (response) { return response.json(); })" +
                ".then(function (session) { $ACCOUNT_BRIDGE.postMessage(JSON.stringify({nonce: $nonce, session: session})); });",
            null,
        )
    }

    /**
     * The account page's session: it completes the refresh whose nonce it carries, or, with no
     * nonce, signs in. A page without a signed-in session has nothing to accept.
     */
    private fun onAccountMessage(view: WebView, message: WebMessageCompat, origin: Uri, isMainFrame: Boolean, proxy: JavaScriptReplyProxy) {
        if (!BridgePolicy.trustedAccount(origin.toString(), isMainFrame)) return
        val posted = json(message) ?: return
        val session = posted.optJSONObject("session") ?: return
        // Anything but a string, JSON null included, counts as no nonce.
        val nonce = posted.opt("nonce") as? String
        try {
            if (nonce == null) {
                // With no nonce the session is just stored; a SessionException here gets no reply,
                // since no request is waiting.
                sessions.acceptSession(session)
            } else if (refresh.complete(nonce) { BridgeMessages.success("session", sessions.acceptSession(session)) }) {
                refreshNonce = null
            }
        } catch (error: SessionStore.SessionException) {
            // A rejected session ends the refresh with its error, for example
            // SESSION_TOKEN_MISSING for a session without a token.
            if (nonce != null) {
                refreshNonce = null
                refresh.invalidate(error.code, error.message)
            }
        }
    }

    /**
     * Null data or invalid JSON yields null, so callers drop the message.
     */
    private fun json(message: WebMessageCompat): JSONObject? = try {
        message.data?.let(::JSONObject)
    } catch (_: JSONException) {
        null
    }

    /** Posts a reply or event to the renderer on the main thread; a reply also ends its request's record. */
    fun onNativeRemote(json: JSONObject) {
        // Messages with an ok field count as replies and close their pending entry. Messages
        // without ok, and ids no longer pending, are not recorded.
        if (json.has("ok")) pending.remove(json.optString("id"))?.let { (op, started) -> record(op, json, started) }
        // The reply proxy is used only on the main thread, and nothing is posted once the activity
        // is destroyed.
        runOnUiThread { if (!isDestroyed) replyProxy?.postMessage(json.toString()) }
    }

    /** Appends a request's outcome to the records that Diagnostics uploads, keeping the newest 50. */
    private fun record(op: String, reply: JSONObject, started: Long) = synchronized(MainActivity::class.java) {
        // Synchronized because replies arrive from several threads, and this read-modify-write of
        // one preference would otherwise lose records.
        val preferences = getSharedPreferences("prototype_diagnostics", MODE_PRIVATE)
        val records = JSONArray(preferences.getString(RECORDS, "[]"))
        val next = JSONArray()
        // Keeps at most the newest 49 old records, so 50 remain with the new one. With 60 stored,
        // indices 11 to 59 are copied; with 10, all are.
        for (index in maxOf(0, records.length() - 49) until records.length()) next.put(records.get(index))
        next.put(JSONObject()
            .put("time", System.currentTimeMillis())
            .put("operation", op)
            .put("status", if (reply.optBoolean("ok")) "ok" else "failed")
            .put("errorCode", reply.optJSONObject("error")?.optString("code") ?: "NONE")
            .put("elapsedMs", SystemClock.elapsedRealtime() - started))
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // record reads this list.
        preferences.edit().putString(RECORDS, next.toString()).apply()
    }

    /** Reads a pasted image off the main thread and hands it to the renderer as an event. */
    private fun pasteImage(uri: Uri, release: () -> Unit): Boolean {
        // Returns true at once; the read happens on io.
        io.execute {
            try {
                val type = contentResolver.getType(uri) ?: "image/*"
                // A null stream ends the task with no event.
                val data = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                // NO_WRAP keeps the Base64 on one line, with no newlines inside the JSON string.
                onNativeRemote(BridgeMessages.event("image", "image.paste", JSONObject()
                    .put("mimeType", type)
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP))))
            } catch (_: Exception) {
            } finally {
                // Runs on every path: success, failure or missing stream.
                release()
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        inFront = true
    }

    override fun onPause() {
        inFront = false
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // The background service runs only while the activity is not started.
        stopService(Intent(this, BackgroundService::class.java))
    }

    override fun onStop() {
        super.onStop()
        // Skipped when finishing, so closing the activity leaves no service running.
        if (!isFinishing) startForegroundService(Intent(this, BackgroundService::class.java))
    }

    override fun onDestroy() {
        // Teardown stops the close broadcast, closes the modules and downloads, releases voice
        // audio, stops both executors, then destroys the WebViews before super.
        unregisterReceiver(close)
        modules.forEach(NativeModule::close)
        artifacts.close()
        voice.release()
        // shutdown lets calls already handed to OkHttp finish, and the isDestroyed check drops
        // their replies; shutdownNow interrupts an image read under way.
        http.dispatcher.executorService.shutdown()
        io.shutdownNow()
        renderer.destroy()
        account.destroy()
        super.onDestroy()
    }

    private companion object {
        /**
         * Names of the JavaScript objects the two listeners inject; postSession's script calls
         * ACCOUNT_BRIDGE.
         */
        const val BRIDGE = "deckNative"
        const val ACCOUNT_BRIDGE = "deckAccount"
        /**
         * Request code that onActivityResult matches for the document picker.
         */
        const val SAVE_ARTIFACT = 1
        const val RECORDS = "records"
    }
}
