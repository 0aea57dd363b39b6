/*
 * Decides which pages may use the bridge and whether a request is well formed. Each origin check
 * accepts only the main frame with an exact origin match.
 */
package ax.maxim.deck

import org.json.JSONObject

object BridgePolicy {
    const val RENDERER_ORIGIN = "https://appassets.androidplatform.net"
    const val ACCOUNT_ORIGIN = "https://chatgpt.com"

    fun trustedRenderer(origin: String, mainFrame: Boolean): Boolean =
        mainFrame && origin == RENDERER_ORIGIN

    fun trustedAccount(origin: String, mainFrame: Boolean): Boolean =
        mainFrame && origin == ACCOUNT_ORIGIN

    /**
     * A missing id or op reads as an empty string, which fails the regex. A payload given as JSON
     * null is JSONObject.NULL, which is not a JSONObject, so that request is rejected.
     */
    fun validRequest(request: JSONObject): Boolean {
        val id = request.optString("id")
        val op = request.optString("op")
        return request.optInt("v") == 1 &&
            Regex("[A-Za-z0-9_.:-]{1,96}").matches(id) &&
            Regex("[A-Za-z0-9_.:-]{1,96}").matches(op) &&
            (request.opt("payload") == null || request.opt("payload") is JSONObject)
    }
}
