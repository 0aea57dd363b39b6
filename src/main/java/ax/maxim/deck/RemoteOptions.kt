/*
 * Builds remote connection settings from a JSON payload, throwing IllegalArgumentException through
 * require when any field fails validation.
 */
package ax.maxim.deck

import org.json.JSONObject

data class RemoteOptions(
  val host: String,
  val port: Int,
  val user: String,
  val fingerprint: ByteArray,
  val privateKeyBase64: String,
  val passphrase: String?
) {
  companion object {
    fun from(payload: JSONObject): RemoteOptions {
      val host = payload.optString("host").trim()
      val user = payload.optString("user").trim()
      // A missing port defaults to 22, and a non-numeric one makes getInt throw JSONException.
      val port = if (payload.has("port")) payload.getInt("port") else 22
      require(Regex("[A-Za-z0-9._:-]{1,253}").matches(host))
      require(Regex("[A-Za-z_][A-Za-z0-9_.-]{0,63}").matches(user))
      require(port in 1..65535)
      val fingerprint = RemotePolicy.parseFingerprint(payload.optString("hostKeyFingerprint"))
      val key = payload.optString("privateKeyBase64")
      // The key text may be at most twice MAX_KEY_BYTES characters, which is 524288.
      require(key.isNotBlank() && key.length <= RemotePolicy.MAX_KEY_BYTES * 2)
      // An explicit JSON null passphrase counts as no passphrase.
      val passphrase = if (payload.has("passphrase") && !payload.isNull("passphrase"))
        payload.getString("passphrase") else null
      require(passphrase == null || passphrase.length <= 1024)
      // A command field is tolerated only when it equals COMMAND, and it is never stored.
      require(!payload.has("command") || payload.optString("command") == RemotePolicy.COMMAND)
      return RemoteOptions(host, port, user, fingerprint, key, passphrase)
    }
  }
}
