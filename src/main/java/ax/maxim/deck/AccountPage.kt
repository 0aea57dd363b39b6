package ax.maxim.deck

import android.webkit.WebView

/** Shows the signed-in account page and blanks it while hidden. */
internal class AccountPage(private val view: WebView) {
    fun show() {
        view.onResume()
        // Only a blank or never-loaded view is reloaded, so a shown page keeps its state.
        if (view.url == null || view.url == "about:blank") {
            view.loadUrl("https://chatgpt.com/")
        }
    }

    fun hide() {
        view.stopLoading()
        // Loading about:blank drops the signed-in page while hidden.
        view.loadUrl("about:blank")
        view.onPause()
    }
}
