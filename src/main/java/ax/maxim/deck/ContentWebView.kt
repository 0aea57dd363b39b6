package ax.maxim.deck

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.WebView
import android.graphics.Rect
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** WebView that hands pasted or IME-committed images to [image]. */
class ContentWebView(
    context: Context,
    private val image: (Uri, () -> Unit) -> Boolean
) : WebView(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Null when the focused content is not editable; image handling is then skipped too.
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        // Images committed by the IME go to the image callback; the read permission is
        // released when the callback rejects the image or calls the release function.
        return InputConnectionCompat.createWrapper(
            wrapPasteConnection(connection),
            outAttrs,
            InputConnectionCompat.OnCommitContentListener { content, flags, _ ->
                val authorized = flags and
                    InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0
                try {
                    if (authorized) content.requestPermission()
                    // The release function lets the callback hold read access until it finishes
                    // with the image.
                    val accepted = image(content.contentUri) {
                        if (authorized) content.releasePermission()
                    }
                    if (!accepted && authorized) content.releasePermission()
                    accepted
                } catch (_: Exception) {
                    if (authorized) try {
                        content.releasePermission()
                    } catch (_: Throwable) {
                    }
                    false
                }
            }
        )
    }

    /**
     * Treats the IME's paste context-menu action as an image paste when the clipboard holds an
     * image; every other action goes to the wrapped connection.
     */
    internal fun wrapPasteConnection(connection: InputConnection) =
        object : InputConnectionWrapper(connection, false) {
            override fun performContextMenuAction(id: Int): Boolean = if (
                id == android.R.id.paste && pasteImage()
            ) {
                true
            } else {
                super.performContextMenuAction(id)
            }
        }

    // Adds a "Paste image" item when the clipboard holds an image and routes paste items to
    // pasteImage; everything else goes to the original callback.
    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
        super.startActionMode(object : ActionMode.Callback2() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                val result = callback.onCreateActionMode(mode, menu)
                // With no clip the original menu is left unchanged.
                val description = context.getSystemService(ClipboardManager::class.java)
                    .primaryClipDescription ?: return result
                if (description.hasMimeType("image/*")) {
                    menu.add(0, PASTE_IMAGE_ID, 0, "Paste image").setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                    )
                    // Returns true so the menu shows even when the original callback declined to
                    // create it.
                    return true
                }
                return result
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean =
                callback.onPrepareActionMode(mode, menu)

            override fun onDestroyActionMode(mode: ActionMode) =
                callback.onDestroyActionMode(mode)

            override fun onGetContentRect(mode: ActionMode, view: View, rect: Rect) {
                if (callback is ActionMode.Callback2) callback.onGetContentRect(mode, view, rect)
                else super.onGetContentRect(mode, view, rect)
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // The system paste item, matched by id or by its title, tries an image first and
                // falls back to the original callback when there is none.
                val isImagePaste = item.itemId == PASTE_IMAGE_ID ||
                    item.itemId == android.R.id.paste ||
                    item.title == context.getString(android.R.string.paste)
                return if (isImagePaste && pasteImage()) {
                    mode.finish()
                    true
                } else {
                    callback.onActionItemClicked(mode, item)
                }
            }
        }, type)

    // Hardware Ctrl+V pastes an image when the clipboard holds one.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = if (
        event.action == KeyEvent.ACTION_DOWN &&
        event.isCtrlPressed &&
        event.keyCode == KeyEvent.KEYCODE_V &&
        pasteImage()
    ) {
        true
    } else {
        super.dispatchKeyEvent(event)
    }

    // Hands the first content:// image on the clipboard to the image callback; false when there
    // is none or anything fails.
    internal fun pasteImage(): Boolean = runCatching {
        val content = context.getSystemService(ClipboardManager::class.java).primaryClip
            ?: return false
        for (index in 0 until content.itemCount) {
            val item = content.getItemAt(index)
            // An item may hold its URI directly or in an intent; text-only items are skipped.
            val uri = item.uri ?: item.intent?.data ?: continue
            if (uri.scheme == ContentResolver.SCHEME_CONTENT && (
                    context.contentResolver.runCatching { getType(uri) }.getOrNull()
                        ?.startsWith("image/") == true ||
                        content.description.hasMimeType("image/*")
                    )) {
                // Stops at the first qualifying item even when the callback rejects it; clipboard
                // URIs need no release.
                return image(uri) {}
            }
        }
        false
    }.getOrDefault(false)

    companion object {
        private const val PASTE_IMAGE_ID = 0x50415354
    }
}
