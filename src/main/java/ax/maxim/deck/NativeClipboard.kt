/*
 * Serves clipboard read and write requests, answering each one through the send callback with a
 * success or error message. Requests for other ops return false so another module can take them.
 * The allowed check runs before any clipboard access, so a refusal never touches the clipboard.
 */
package ax.maxim.deck

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject

class NativeClipboard(context: Context, private val allowed: () -> Boolean) : NativeModule {
    private val manager = context.getSystemService(ClipboardManager::class.java)

    override fun handle(op: String, id: String, payload: JSONObject, send: (JSONObject) -> Unit): Boolean {
        // Every path after this line returns true, meaning the request was answered here.
        if (op !in setOf("clipboard.write", "clipboard.read-text")) return false
        if (!allowed()) {
            send(BridgeMessages.error(id, "FOREGROUND_REQUIRED", "Open Deck before using the clipboard."))
            return true
        }

        try {
            if (op == "clipboard.read-text") {
                // Only the first item is read; a missing or empty clip yields "", which is sent as
                // success.
                val text = manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()
                // The limit counts UTF-8 bytes, not characters: 90,000 three-byte characters make
                // 270,000 bytes and are rejected.
                if (text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
                    send(BridgeMessages.error(id, "CLIPBOARD_TOO_LARGE", "Clipboard text exceeds 256 KiB."))
                } else {
                    send(BridgeMessages.success(id, JSONObject().put("text", text)))
                }
                return true
            }

            val text = payload.opt("text") as? String
            val html = payload.opt("html") as? String
            // An html key holding a non-string is rejected, while an absent html key means plain
            // text.
            if (text == null || (payload.has("html") && html == null)) {
                send(BridgeMessages.error(id, "INVALID_CLIPBOARD", "Clipboard text is required."))
                return true
            }
            // Text and HTML together must fit within the limit
            if (text.toByteArray(Charsets.UTF_8).size + (html?.toByteArray(Charsets.UTF_8)?.size ?: 0) > MAX_BYTES) {
                send(BridgeMessages.error(id, "CLIPBOARD_TOO_LARGE", "Clipboard text exceeds 256 KiB."))
                return true
            }
            manager.setPrimaryClip(
                if (html == null) ClipData.newPlainText("Deck", text)
                else ClipData.newHtmlText("Deck", text, html)
            )
            send(BridgeMessages.success(id))
        } catch (_: Exception) {
            send(BridgeMessages.error(id, "CLIPBOARD_UNAVAILABLE", "Android could not update the clipboard."))
        }
        return true
    }

    companion object {
        const val MAX_BYTES = 256 * 1024
    }
}
