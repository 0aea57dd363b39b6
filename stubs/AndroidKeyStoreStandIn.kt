package ax.maxim.deck

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Device stand-in: the "AndroidKeyStore" JCA provider that a device has and Robolectric lacks. It
 * keeps secret keys in memory under their alias, and its AES key generator takes the alias and
 * size from the KeyGenParameterSpec it is given. The start and the tests install it.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      KEYS[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
      KEYS.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = KEYS.containsKey(alias)
    override fun engineSize(): Int = KEYS.size
    override fun engineIsKeyEntry(alias: String): Boolean = KEYS.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
  }

  class Generator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    // The spec class comes from the running Android sandbox, so it is read by its getters' names.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
      bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
      if (random != null) this.random = random
    }
    override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    override fun engineGenerateKey(): SecretKey {
      val name = alias ?: throw IllegalStateException("Not initialized")
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
      KEYS[name] = key
      return key
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val KEYS = ConcurrentHashMap<String, SecretKey>()

    /** Replaces any earlier copy, so each Android sandbox gets one of its own, with no keys. */
    fun install() {
      Security.removeProvider(NAME)
      KEYS.clear()
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
