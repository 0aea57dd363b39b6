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
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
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
    private lateinit var modules: List<NativeModule>
    private val io = Executors.newSingleThreadExecutor()
    @Volatile private var replyProxy: JavaScriptReplyProxy? = null
    @Volatile private var inFront = false
    /** Requests still waiting for their reply: the op and when it arrived, for diagnostics. */
    private val pending = ConcurrentHashMap<String, Pair<String, Long>>()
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
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                files.shouldInterceptRequest(request.url)
        }
        modules = listOf(
            NativeClipboard(this) { inFront },
            ProductNetwork(sessions, renderer.settings.userAgentString),
            RemoteCodex(this),
        )
        WebViewCompat.addWebMessageListener(renderer, BRIDGE, setOf(BridgePolicy.RENDERER_ORIGIN), ::onRendererMessage)
        // The account page signs in on chatgpt.com; once it has loaded, it posts the session.
        account = WebView(this)
        account.settings.javaScriptEnabled = true
        account.settings.domStorageEnabled = true
        account.visibility = View.GONE
        account.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (url.startsWith(BridgePolicy.ACCOUNT_ORIGIN + "/")) postSession()
            }
        }
        accountPage = AccountPage(account)
        WebViewCompat.addWebMessageListener(account, ACCOUNT_BRIDGE, setOf(BridgePolicy.ACCOUNT_ORIGIN), ::onAccountMessage)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(renderer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(account, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        UpdateManager.addSettings(this, layout)
        setContentView(layout)
        ContextCompat.registerReceiver(this, close, IntentFilter(BackgroundService.CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED)
        renderer.loadUrl("${BridgePolicy.RENDERER_ORIGIN}/prototype/boot.html")
    }

    private fun onRendererMessage(view: WebView, message: WebMessageCompat, origin: Uri, isMainFrame: Boolean, proxy: JavaScriptReplyProxy) {
        if (!BridgePolicy.trustedRenderer(origin.toString(), isMainFrame)) return
        val request = try {
            JSONObject(message.data ?: return)
        } catch (_: JSONException) {
            return
        }
        if (!BridgePolicy.validRequest(request)) return
        replyProxy = proxy
        val op = request.getString("op")
        val id = request.getString("id")
        val payload = request.optJSONObject("payload") ?: JSONObject()
        pending[id] = op to SystemClock.elapsedRealtime()
        try {
            if (modules.any { it.handle(op, id, payload, ::onNativeRemote) }) return
            UpdateManager.bridge(this, op, payload)?.let {
                onNativeRemote(BridgeMessages.success(id, it))
                return
            }
            if (account(op, id)) return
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
                if (account.url?.startsWith(BridgePolicy.ACCOUNT_ORIGIN + "/") == true) postSession() else accountPage.show()
            }
            "account.show" -> {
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

    /** Makes the account page post its session, with the nonce of a refresh under way. */
    private fun postSession() {
        val nonce = refreshNonce?.let(JSONObject::quote) ?: "null"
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
        val posted = try {
            JSONObject(message.data ?: return)
        } catch (_: JSONException) {
            return
        }
        val session = posted.optJSONObject("session") ?: return
        val nonce = posted.opt("nonce") as? String
        try {
            if (nonce == null) {
                sessions.acceptSession(session)
            } else if (refresh.complete(nonce) { BridgeMessages.success("session", sessions.acceptSession(session)) }) {
                refreshNonce = null
            }
        } catch (error: SessionStore.SessionException) {
            if (nonce != null) {
                refreshNonce = null
                refresh.invalidate(error.code, error.message)
            }
        }
    }

    /** Posts a reply or event to the renderer on the main thread; a reply also ends its request's record. */
    fun onNativeRemote(json: JSONObject) {
        if (json.has("ok")) pending.remove(json.optString("id"))?.let { (op, started) -> record(op, json, started) }
        runOnUiThread { if (!isDestroyed) replyProxy?.postMessage(json.toString()) }
    }

    /** Appends a request's outcome to the records that Diagnostics uploads, keeping the newest 50. */
    private fun record(op: String, reply: JSONObject, started: Long) = synchronized(RECORDS) {
        val preferences = getSharedPreferences("prototype_diagnostics", MODE_PRIVATE)
        val records = JSONArray(preferences.getString(RECORDS, "[]"))
        val next = JSONArray()
        for (index in maxOf(0, records.length() - 49) until records.length()) next.put(records.get(index))
        next.put(JSONObject()
            .put("time", System.currentTimeMillis())
            .put("operation", op)
            .put("status", if (reply.optBoolean("ok")) "ok" else "failed")
            .put("errorCode", reply.optJSONObject("error")?.optString("code") ?: "NONE")
            .put("elapsedMs", SystemClock.elapsedRealtime() - started))
        preferences.edit().putString(RECORDS, next.toString()).apply()
    }

    /** Reads a pasted image off the main thread and hands it to the renderer as an event. */
    private fun pasteImage(uri: Uri, release: () -> Unit): Boolean {
        io.execute {
            try {
                val type = contentResolver.getType(uri) ?: "image/*"
                val data = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                onNativeRemote(BridgeMessages.event("image", "image.paste", JSONObject()
                    .put("mimeType", type)
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP))))
            } catch (_: Exception) {
            } finally {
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
        stopService(Intent(this, BackgroundService::class.java))
    }

    override fun onStop() {
        super.onStop()
        if (!isFinishing) startForegroundService(Intent(this, BackgroundService::class.java))
    }

    override fun onDestroy() {
        unregisterReceiver(close)
        modules.forEach(NativeModule::close)
        io.shutdownNow()
        renderer.destroy()
        account.destroy()
        super.onDestroy()
    }

    private companion object {
        const val BRIDGE = "deckNative"
        const val ACCOUNT_BRIDGE = "deckAccount"
        const val RECORDS = "records"
    }
}
