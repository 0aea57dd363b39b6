package ax.maxim.deck;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: the WebView provider's web message listeners, which Robolectric's WebView lacks.
 * It shadows WebViewCompat.addWebMessageListener (robolectric.properties names it): the listener is
 * kept per WebView, deliver hands it a page's message with the page's origin and frame, and what
 * the app posts back through the reply proxy is kept in order.
 */
@Implements(WebViewCompat.class)
public class WebMessageListenerStandIn {
    private static final Map<WebView, List<WebViewCompat.WebMessageListener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<String>> POSTED = new WeakHashMap<>();

    @Implementation
    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, view -> new ArrayList<>()).add(listener);
    }

    /** A page in webView posts data from origin, in its main frame or a subframe. */
    public static void deliver(WebView webView, String data, String origin, boolean mainFrame) {
        List<WebViewCompat.WebMessageListener> listeners;
        synchronized (WebMessageListenerStandIn.class) {
            listeners = new ArrayList<>(LISTENERS.getOrDefault(webView, new ArrayList<>()));
        }
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { posted(webView).add(message); }
            @Override public void postMessage(byte[] message) { throw new UnsupportedOperationException(); }
        };
        for (WebViewCompat.WebMessageListener listener : listeners) {
            listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame, proxy);
        }
    }

    /** What the app has posted back to the pages of webView. */
    public static synchronized List<String> posted(WebView webView) {
        return POSTED.computeIfAbsent(webView, view -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }
}
