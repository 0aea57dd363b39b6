/*
 * Builds version-1 JSON bridge messages, which are success or error replies carrying an ok flag,
 * and events. A null result or null data is written as JSON null, so the key is always present.
 */
package ax.maxim.deck

import org.json.JSONObject

object BridgeMessages {
    fun success(id: String, result: Any? = null): JSONObject = JSONObject()
        .put("v", 1).put("id", id).put("ok", true).put("result", result ?: JSONObject.NULL)

    fun error(id: String, code: String, message: String): JSONObject = JSONObject()
        .put("v", 1).put("id", id).put("ok", false).put(
            "error",
            JSONObject().put("code", code).put("message", message)
        )

    fun event(id: String, event: String, data: Any? = null): JSONObject = JSONObject()
        .put("v", 1).put("id", id).put("event", event).put("data", data ?: JSONObject.NULL)
}
