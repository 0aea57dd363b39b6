package ax.maxim.deck

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Accepts only the host key whose SHA-256 digest is the pinned fingerprint. Nothing is stored, so
 * add and remove do nothing and no known host is listed.
 */
internal class PinnedHostKeyRepository(private val fingerprint: ByteArray) : HostKeyRepository {
  val accepted = AtomicBoolean()
  val rejected = AtomicBoolean()

  override fun check(host: String?, key: ByteArray?): Int {
    if (key != null && RemotePolicy.fingerprintMatches(fingerprint, key)) {
      accepted.set(true)
      return HostKeyRepository.OK
    }
    rejected.set(true)
    return HostKeyRepository.CHANGED
  }

  override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit

  override fun remove(host: String?, type: String?) = Unit

  override fun remove(host: String?, type: String?, key: ByteArray?) = Unit

  override fun getKnownHostsRepositoryID(): String = "pinned-sha256"

  override fun getHostKey(): Array<HostKey> = emptyArray()

  override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
