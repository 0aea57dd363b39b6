/*
 * Checks that PinnedHostKeyRepository, built from the SHA-256 digest of the expected key bytes,
 * gives JSch's OK only for a key with that digest, and records the outcome in its accepted and
 * rejected flags.
 */
package ax.maxim.deck

import com.jcraft.jsch.HostKeyRepository
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PinnedHostKeyRepositoryTest {
  private val hostKey = "pinned host key".toByteArray()
  private val pin = MessageDigest.getInstance("SHA-256").digest(hostKey)

  @Test
  fun acceptsOnlyThePinnedKey() {
    val pinned = PinnedHostKeyRepository(pin)
    assertEquals(HostKeyRepository.OK, pinned.check("host", hostKey))
    assertTrue(pinned.accepted.get())
    assertFalse(pinned.rejected.get())

    // A fresh repository is used, so the flags set by the first check cannot affect this one.
    val other = PinnedHostKeyRepository(pin)
    assertNotEquals(HostKeyRepository.OK, other.check("host", "another key".toByteArray()))
    assertTrue(other.rejected.get())
    assertFalse(other.accepted.get())
  }
}
