package ax.maxim.deck

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity started as the app starts it, and the pages that talk to it over its bridges. */
class Renderer {
  init {
    AndroidKeyStoreStandIn.install()
  }

  val app = RuntimeEnvironment.getApplication()!!
  val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().setClassName(app, "ax.maxim.deck.MainActivity")).setup()!!
  val activity: MainActivity get() = controller.get()
  val views: List<View> get() = descendants(activity.window.decorView)
  val view = views.filterIsInstance<ContentWebView>().single()
  val account = views.single { it is WebView && it !is ContentWebView } as WebView
  val posted: List<JSONObject> get() = WebMessageListenerStandIn.posted(view).map(::JSONObject)

  /** The renderer page posts [data]; returns what the app posts back until [done], for at most [seconds]. */
  fun post(data: String, origin: String = BridgePolicy.RENDERER_ORIGIN, mainFrame: Boolean = true, seconds: Long = 10, done: (List<JSONObject>) -> Boolean = { it.isNotEmpty() }): List<JSONObject> {
    val before = posted.size
    WebMessageListenerStandIn.deliver(view, data, origin, mainFrame)
    return await(seconds) { posted.drop(before).takeIf(done) } ?: posted.drop(before)
  }

  /** The account page as its injected script makes it: it fetches its session and posts it. */
  fun accountPagePosts(session: JSONObject? = null, origin: String = BridgePolicy.ACCOUNT_ORIGIN, mainFrame: Boolean = true) {
    val script = shadowOf(account).lastEvaluatedJavascript
    assertTrue(script.contains("fetch('/api/auth/session'"))
    val nonce = Regex("nonce: (\"[^\"]*\"|null)").find(script)!!.groupValues[1]
    val body = session ?: OkHttpClient().newCall(Request.Builder().url("https://chatgpt.com/api/auth/session").build()).execute().use {
      JSONObject(it.body.string())
    }
    WebMessageListenerStandIn.deliver(account, "{\"nonce\": $nonce, \"session\": $body}", origin, mainFrame)
    await { true }
  }

  /** Signs in through the account page, as a person would. */
  fun signIn(): JSONObject {
    assertTrue(call("account.show").getBoolean("ok"))
    shadowOf(account).webViewClient.onPageFinished(account, "https://chatgpt.com/")
    accountPagePosts()
    return call("session.status", id = "signed-in").getJSONObject("result")
  }

  /** A bridge request, answered by its reply. */
  fun call(op: String, payload: JSONObject = JSONObject(), id: String = op): JSONObject =
    post(request(op, payload, id)) { list -> list.any { it.optString("id") == id && it.has("ok") } }
      .first { it.optString("id") == id && it.has("ok") }

  fun request(op: String, payload: JSONObject = JSONObject(), id: String = op) =
    JSONObject().put("v", 1).put("id", id).put("op", op).put("payload", payload).toString()

  /** The renderer's request for [url], as its WebView hands it to the app. */
  fun intercept(url: String) = shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  })!!

  /** Runs the main thread until [value] gives something, for at most [seconds]. */
  fun <T> await(seconds: Long = 10, value: () -> T?): T? {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      value()?.let { return it }
      Thread.sleep(10)
    }
    return null
  }
}

/** [view] and every view below it, in layout order. */
fun descendants(view: View): List<View> =
  listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
