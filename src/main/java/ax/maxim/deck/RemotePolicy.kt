/*
 * Holds the constants and checks for a line-based JSON-RPC channel to a remote app server. It
 * parses and compares SHA-256 host key fingerprints, screens incoming messages and replies, and
 * reads newline-delimited lines under a character cap.
 */
package ax.maxim.deck

import org.json.JSONObject
import java.io.Reader
import java.security.MessageDigest
import java.util.Base64

object RemotePolicy {
  const val HOME = "/home/codex/services/android-prototype-remote"
  const val COMMAND = "cd $HOME/workspace && exec env CODEX_HOME=$HOME/codex-home $HOME/bin/codex app-server"
  const val INITIALIZE_PREFIX = "__android_bridge_initialize_"
  const val MAX_KEY_BYTES = 256 * 1024
  const val MAX_OUTBOUND_BYTES = 1024 * 1024
  const val MAX_LINE_CHARS = 8 * 1024 * 1024

  fun parseFingerprint(value: String): ByteArray {
    // "SHA256:" is 7 characters and 32 bytes encode to 43 unpadded or 44 padded Base64 characters,
    // giving lengths 50 or 51.
    require(value.startsWith("SHA256:") && value.length in 50..51)
    val digest = Base64.getDecoder().decode(value.removePrefix("SHA256:"))
    require(digest.size == 32)
    return digest
  }

  fun fingerprintMatches(expected: ByteArray, hostKey: ByteArray): Boolean {
    val actual = MessageDigest.getInstance("SHA-256").digest(hostKey)
    // isEqual compares the digests without stopping at the first differing byte.
    return MessageDigest.isEqual(expected, actual)
  }

  fun validMessage(message: JSONObject, reply: Boolean): Boolean {
    if (message.has("jsonrpc") && message.optString("jsonrpc") != "2.0") return false
    if (message.has("id") && message.opt("id") !is String && message.opt("id") !is Number) return false
    // optString also turns numeric ids into text, so any id carrying the initialize prefix is
    // refused in both directions.
    if (message.optString("id").startsWith(INITIALIZE_PREFIX)) return false
    if (reply) {
      // A reply needs a non-null id, no method, exactly one of result or error, and error must be
      // an object.
      return message.has("id") && !message.isNull("id") && !message.has("method") &&
        message.has("result") xor message.has("error") &&
        (!message.has("error") || message.opt("error") is JSONObject)
    }
    val method = message.optString("method")
    // A request or notification needs a method of 1 to 128 safe characters that is not the
    // initialize handshake.
    return method.matches(Regex("[A-Za-z0-9_./-]{1,128}")) && method !in setOf("initialize", "initialized") &&
      !message.has("result") && !message.has("error")
  }

  fun readLine(reader: Reader, limit: Int = MAX_LINE_CHARS): String? {
    val line = StringBuilder()
    while (true) {
      val code = reader.read()
      // Returns null only at end of input with nothing buffered, and otherwise returns the
      // unterminated last line.
      if (code == -1) return if (line.isEmpty()) null else line.toString()
      if (code == '\n'.code) return line.toString().removeSuffix("\r")
      // Throws once a line already holds limit characters and another arrives.
      require(line.length < limit) { "Remote line limit exceeded" }
      line.append(code.toChar())
    }
  }
}
