/*
 * Module contract: handle returns true once it has answered an op, and close does nothing by
 * default.
 */
package ax.maxim.deck

import org.json.JSONException
import org.json.JSONObject

interface NativeModule {
    @Throws(JSONException::class)
    fun handle(op: String, id: String, payload: JSONObject, send: (JSONObject) -> Unit): Boolean
    fun close() {}
}
