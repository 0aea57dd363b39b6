/*
 * Merges overlapping session refreshes. The first begin issues a UUID nonce and later calls only
 * queue their callbacks. A matching complete, or invalidate, then clears the nonce and hands one
 * result to every queued waiter.
 */
package ax.maxim.deck

import org.json.JSONObject
import java.util.UUID

class SessionRefresh {
  private var nonce: String? = null
  private val waiters = mutableListOf<(JSONObject) -> Unit>()

  val pending: Boolean get() = nonce != null

  fun begin(done: ((JSONObject) -> Unit)?): String? {
    if (done != null) waiters += done
    // null tells the caller a refresh is already in flight, so it must not start another.
    if (nonce != null) return null
    return UUID.randomUUID().toString().also { nonce = it }
  }

  fun accepts(value: String): Boolean = nonce != null && nonce == value

  fun complete(value: String, result: () -> JSONObject): Boolean {
    // A stale or unknown nonce returns false without calling result.
    if (!accepts(value)) return false
    nonce = null
    finish(result())
    return true
  }

  fun invalidate(code: String, message: String) {
    nonce = null
    finish(BridgeMessages.error("session", code, message))
  }

  // Each waiter receives its own copy of the result.
  private fun finish(result: JSONObject) {
    val callbacks = waiters.toList()
    waiters.clear()
    callbacks.forEach { callback -> callback(JSONObject(result.toString())) }
  }
}
