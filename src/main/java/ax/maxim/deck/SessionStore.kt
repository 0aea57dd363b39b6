/*
 * Keeps one signed-in web session in memory and mirrors it into private shared preferences,
 * encrypted with an AES-GCM key from the Android keystore, so it survives restarts. Incoming
 * session JSON goes through parseSession, which validates the token and merges identity fields
 * from its claims and the response. acceptSession then persists the result and swaps it in. One
 * lock guards all mutable state, and a generation counter rises on identity changes and clears, so
 * snapshots from requireSession can later be checked with isCurrent or withCurrent. Listeners run
 * outside the lock after identity changes and clears.
 */
package ax.maxim.deck

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SessionStore(context: Context) {
  private val preferences =
    context.applicationContext.getSharedPreferences("canonical_chatgpt_session", Context.MODE_PRIVATE)
  private val keyAlias = context.packageName + ".canonical-session.v1"
  private val associatedData = (context.packageName + ":canonical-session:v1").toByteArray()
  private val lock = Any()
  private val listeners = CopyOnWriteArraySet<() -> Unit>()
  private var session: Snapshot? = null
  /**
   * Starts at 1, which is also the generation a session restored in init receives, and never
   * decreases.
   */
  private var generation = 1L
  /**
   * Set only through markRefreshRequired and reset by acceptSession and clear.
   */
  private var refreshRequired = false
  private var storageAvailable = true

  /**
   * A blob that fails to decrypt or parse, for instance because the keystore key is gone, is
   * deleted, and the store starts signed out with storageAvailable false.
   */
  init {
    val blob = preferences.getString("encrypted_session", null)
    if (blob != null) {
      try {
        session = parseSession(decrypt(blob), generation)
      } catch (e: Exception) {
        preferences.edit().remove("encrypted_session").commit()
        storageAvailable = false
      }
    }
  }

  fun acceptSession(value: JSONObject): JSONObject {
    val changed: Boolean
    synchronized(lock) {
      val parsed = parseSession(value, generation + 1)
      val existing = session
      // Example: at generation 3, a response with the same token, account and user keeps 3, while
      // a new token yields 4; the generation passed to parseSession above is always replaced by
      // this copy.
      val identityChanged =
        existing == null ||
          existing.accessToken != parsed.accessToken ||
          existing.accountId != parsed.accountId ||
          existing.userId != parsed.userId
      // The generation only advances when the identity behind the session changes.
      val next = parsed.copy(generation = if (identityChanged) generation + 1 else generation)
      // Persisting comes before any in-memory field changes, so a failed write leaves the previous
      // session in place and only flips storageAvailable before throwing.
      try {
        val persisted = preferences.edit()
          .putString("encrypted_session", encrypt(next.toStoredJson()))
          .commit()
        if (!persisted) {
          throw IllegalStateException("Unable to persist protected session")
        }
        storageAvailable = true
      } catch (e: Exception) {
        storageAvailable = false
        throw SessionException("SESSION_STORAGE_UNAVAILABLE", "Protected session storage is unavailable.")
      }
      session = next
      generation = next.generation
      refreshRequired = false
      changed = identityChanged
    }
    // Notification happens after the lock is released and only for identity changes; a response
    // that just updates profile or expiry fields is silent.
    if (changed) notifyChanged()
    return status()
  }

  fun status(): JSONObject {
    val response = JSONObject()
    synchronized(lock) {
      val current = session
      // An expired session, or one flagged by markRefreshRequired, reports as not authenticated,
      // and refreshRequired covers both cases.
      response.put("authenticated", current != null && !current.expired() && !refreshRequired)
      response.put("authMethod", "webSession")
      response.put("source", "canonical-webview")
      response.put("generation", generation)
      response.put("storageAvailable", storageAvailable)
      response.put("refreshRequired", refreshRequired || current?.expired() == true)
      if (current != null) {
        response.put("accountId", current.accountId)
        response.put("account", JSONObject()
          .put("id", current.accountId)
          .put("planType", current.planType ?: JSONObject.NULL))
        response.put("userId", current.userId ?: JSONObject.NULL)
        response.put("user", JSONObject()
          .put("id", current.userId ?: JSONObject.NULL)
          .put("email", current.email ?: JSONObject.NULL)
          .put("name", current.name ?: JSONObject.NULL))
        response.put("planType", current.planType ?: JSONObject.NULL)
        response.put("expiresAt", current.expiresAt ?: JSONObject.NULL)
      }
    }
    return response
  }

  fun clear() {
    synchronized(lock) {
      session = null
      // Bumping the generation makes every snapshot handed out before the clear fail isCurrent;
      // storageAvailable then records whether the removal was committed.
      generation += 1
      refreshRequired = false
      storageAvailable = preferences.edit().remove("encrypted_session").commit()
    }
    notifyChanged()
  }

  /**
   * Returns the snapshot that callers keep and later pass to isCurrent, markRefreshRequired or
   * withCurrent. It throws SESSION_REQUIRED when signed out and SESSION_REFRESH_REQUIRED when the
   * session is expired or flagged.
   */
  internal fun requireSession(): Snapshot = synchronized(lock) {
    val current = session ?: throw SessionException("SESSION_REQUIRED", "Sign in in this app's ChatGPT WebView first.")
    if (current.expired() || refreshRequired) {
      throw SessionException("SESSION_REFRESH_REQUIRED", "Refresh the session through the canonical ChatGPT WebView.")
    }
    current
  }

  /**
   * Compares generation plus account and user ids, not the token; since a new token bumps the
   * generation, an old snapshot fails here. The lock is reentrant, so the callers below can invoke
   * this while holding it.
   */
  internal fun isCurrent(value: Snapshot): Boolean = synchronized(lock) {
    session?.let { it.generation == value.generation && it.accountId == value.accountId && it.userId == value.userId } == true
  }

  /**
   * A stale snapshot is ignored, so a failure seen with an old session cannot flag a newer one.
   */
  internal fun markRefreshRequired(value: Snapshot) {
    synchronized(lock) {
      if (isCurrent(value)) refreshRequired = true
    }
  }

  /**
   * The action runs while the lock is held, so the session cannot change between the check and the
   * action. A stale value returns false without running it.
   */
  internal fun withCurrent(value: Snapshot, action: () -> Unit): Boolean = synchronized(lock) {
    if (!isCurrent(value)) {
      false
    } else {
      action()
      true
    }
  }

  internal fun addListener(listener: () -> Unit) {
    listeners.add(listener)
  }

  internal fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }

  private fun notifyChanged() {
    // runCatching drops a listener's exception so the rest still run; the copy-on-write set lets
    // listeners add or remove themselves during this loop.
    listeners.forEach { listener -> runCatching { listener() } }
  }

  /**
   * Generation is left out because the counter assigns it again on load.
   */
  private fun Snapshot.toStoredJson(): JSONObject = JSONObject()
    .put("accessToken", accessToken)
    .put("accountId", accountId)
    .put("userId", userId ?: JSONObject.NULL)
    .put("email", email ?: JSONObject.NULL)
    .put("name", name ?: JSONObject.NULL)
    .put("planType", planType ?: JSONObject.NULL)
    .put("expiresAt", expiresAt ?: JSONObject.NULL)

  /**
   * The cipher picks a fresh IV on each call. That IV is stored beside the ciphertext in a version
   * 1 envelope, and the associated data ties the blob to this package name.
   */
  private fun encrypt(value: JSONObject): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
    cipher.updateAAD(associatedData)
    return JSONObject()
      .put("version", 1)
      .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
      .put("ciphertext", Base64.encodeToString(cipher.doFinal(value.toString().toByteArray()), Base64.NO_WRAP))
      .toString()
  }

  private fun decrypt(blob: String): JSONObject {
    val envelope = JSONObject(blob)
    // Another envelope version, a failed 128-bit GCM tag check, or different associated data all
    // throw, and init turns that into a wipe.
    check(envelope.getInt("version") == 1)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      secretKey(),
      GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)),
    )
    cipher.updateAAD(associatedData)
    return JSONObject(
      cipher.doFinal(
        Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP),
      ).toString(Charsets.UTF_8),
    )
  }

  /**
   * Reuses the key under keyAlias when present; otherwise the first call creates a 256-bit AES key
   * limited to GCM without padding.
   */
  private fun secretKey(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return generator.generateKey()
  }

  data class Snapshot(
    val accessToken: String,
    val accountId: String,
    val userId: String?,
    val email: String?,
    val name: String?,
    val planType: String?,
    val expiresAt: Long?,
    val generation: Long,
  ) {
    /**
     * expiresAt is in epoch seconds, and the boundary counts as expired: with expiresAt 1000, a
     * now of 1000 is expired and 999 is not. A null expiry never expires.
     */
    fun expired(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
      expiresAt != null && expiresAt <= nowSeconds

    /**
     * Leaves out the token and identity fields, so logging a snapshot does not print them.
     */
    override fun toString(): String = "SessionSnapshot(generation=$generation, expiresAt=$expiresAt)"
  }

  class SessionException(val code: String, override val message: String) : Exception(message)

  companion object {
    /**
     * Token claims win for account, user id and plan, while the response's user object wins for
     * email and name.
     */
    internal fun parseSession(value: JSONObject, generation: Long): Snapshot {
      val token = value.string("accessToken")
        ?: throw SessionException("SESSION_TOKEN_MISSING", "The canonical session response does not contain an access token.")
      // Tokens longer than 65,536 characters, or containing whitespace or control characters, are
      // rejected before any decoding.
      if (token.length > 65_536 || token.any { it.isWhitespace() || it < ' ' }) {
        throw SessionException("SESSION_INVALID", "The canonical session token has an invalid format.")
      }
      val claims = decodeClaims(token)
      val auth = claims?.optJSONObject("https://api.openai.com/auth")
      val profile = claims?.optJSONObject("https://api.openai.com/profile")
      val account = value.optJSONObject("account")
      val user = value.optJSONObject("user")
      val tokenAccount = auth.string("chatgpt_account_id") ?: auth.string("account_id")
      val explicitAccount = account.string("id") ?: value.string("accountId")
      // Example: a token claiming account a1 with a response naming a2 is rejected; when only one
      // side names an account, that one is used.
      if (tokenAccount != null && explicitAccount != null && tokenAccount != explicitAccount) {
        throw SessionException("SESSION_IDENTITY_MISMATCH", "The session token and selected account do not match.")
      }
      val accountId = tokenAccount ?: explicitAccount
        ?: throw SessionException("SESSION_ACCOUNT_MISSING", "The canonical session response does not identify an account.")
      // Expiry from the token claims first, then the response's epoch seconds, then its ISO-8601 date.
      val expiry = (claims?.optLong("exp", 0L)?.takeIf { it > 0L })
        ?: value.optLong("expiresAt", 0L).takeIf { it > 0L }
        ?: value.string("expires")?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
      // A zero or negative exp or expiresAt counts as absent, and an unparseable expires date
      // gives a null expiry, which expired() treats as never expiring.
      return Snapshot(
        accessToken = token,
        accountId = accountId,
        userId = auth.string("user_id") ?: auth.string("chatgpt_user_id") ?: user.string("id") ?: value.string("userId"),
        email = user.string("email") ?: profile.string("email") ?: value.string("email"),
        name = user.string("name") ?: value.string("name"),
        planType = auth.string("chatgpt_plan_type") ?: account.string("planType") ?: value.string("planType"),
        expiresAt = expiry,
        generation = generation,
      )
    }

    // Reads the payload segment of a JWT without verifying it.
    private fun decodeClaims(token: String): JSONObject? = runCatching {
      // With no second dot-separated segment this returns null at once; bad base64 or JSON is
      // caught by runCatching, so callers fall back to response fields.
      val fragment = token.split('.').getOrNull(1) ?: return null
      JSONObject(java.util.Base64.getUrlDecoder().decode(fragment).toString(Charsets.UTF_8))
    }.getOrNull()

    /**
     * Only non-blank strings count; numbers, objects, blank text and a null receiver all yield
     * null.
     */
    private fun JSONObject?.string(key: String): String? =
      (this?.opt(key) as? String)?.takeIf(String::isNotBlank)
  }
}
