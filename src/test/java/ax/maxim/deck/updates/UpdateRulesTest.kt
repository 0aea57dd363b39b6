/*
 * Unit tests for the update pipeline. They cover archive path and size limits, the layout of the
 * adapter zip, extracting app.asar from an installer zip, checks of the renderer fingerprint,
 * manifest validation, rules for update URLs and release ids, decoding signed envelopes, and the
 * APK content provider. UpdateHost publishes manifests and renderer archives to test against.
 * Failures are compared by exception message, which the update code uses as its error code.
 */
package ax.maxim.deck.updates

import android.net.Uri
import ax.maxim.deck.UpdateHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Returns null on success, or otherwise the message of whatever exception was thrown.
   */
  private fun code(block: () -> Unit): String? = try {
    block()
    null
  } catch (error: Exception) {
    error.message
  }

  /**
   * Writes each name and text pair as one entry of a new zip in the temporary folder.
   */
  private fun zip(vararg entries: Pair<String, String>) = folder.newFile().also { file ->
    ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
  }

  @Test
  fun archiveRules() {
    val root = folder.newFolder()
    assertEquals(File(root, "a/b"), Archives.child(root, "a/b"))
    // Refused: an empty path, an absolute path, "..", an empty segment, a trailing slash, a
    // backslash, and ".". The path itself is the assertion message.
    for (bad in listOf("", "/a", "a/../b", "a//b", "a/", "a\\b", ".")) assertEquals(bad, "ARCHIVE_PATH", code { Archives.child(root, bad) })
    // copy returns the number of bytes copied and accepts input exactly at the limit. One byte
    // over, 4 against 3, gives ARCHIVE_SIZE.
    assertEquals(3L, Archives.copy(ByteArrayInputStream(ByteArray(3)), ByteArrayOutputStream(), 3))
    assertEquals("ARCHIVE_SIZE", code { Archives.copy(ByteArrayInputStream(ByteArray(4)), ByteArrayOutputStream(), 3) })

    // The three files an adapter zip must contain. Leaving one out gives ADAPTER_INCOMPLETE. A
    // nested folder under prototype, or a file outside it, gives ADAPTER_PATH.
    val complete = arrayOf("prototype/boot.html" to "", "prototype/boot.js" to "", "prototype/renderer-config.json" to "{}")
    assertNull(code { Archives.adapters(zip(*complete), folder.newFolder()) })
    assertEquals("ADAPTER_INCOMPLETE", code { Archives.adapters(zip(*complete.sliceArray(0..1)), folder.newFolder()) })
    assertEquals("ADAPTER_PATH", code { Archives.adapters(zip(*complete, "prototype/x/y.js" to ""), folder.newFolder()) })
    assertEquals("ADAPTER_PATH", code { Archives.adapters(zip(*complete, "other.js" to ""), folder.newFolder()) })

    val asar = "0123456789abcdef!"
    // The 17-byte asar is extracted unchanged. Two app bundles, or an asar of only 5 bytes, give
    // INSTALLER_LAYOUT.
    assertEquals(asar, folder.newFile().also { Archives.extractAsar(zip("A.app/Contents/Resources/app.asar" to asar), it) }.readText())
    assertEquals("INSTALLER_LAYOUT", code { Archives.extractAsar(zip("A.app/Contents/Resources/app.asar" to asar, "B.app/Contents/Resources/app.asar" to asar), folder.newFile()) })
    assertEquals("INSTALLER_LAYOUT", code { Archives.extractAsar(zip("A.app/Contents/Resources/app.asar" to "short"), folder.newFile()) })
    // An empty zip checked against a made-up hash fails with DOWNLOAD_CHECKSUM.
    assertEquals("DOWNLOAD_CHECKSUM", code { Archives.verify(zip(), "A".repeat(64), -1) })
  }

  @Test
  fun rendererRules() {
    val standIn = UpdateHost()
    // The renderer section of a published manifest is the fingerprint the asar is checked against.
    // Each case below changes one field in a copy.
    val fingerprint = standIn.publish("r1", 1).getJSONObject("renderer")
    val asar = folder.newFile().apply { writeBytes(standIn.asar()) }
    assertNull(code { Archives.renderer(asar, folder.newFolder(), fingerprint) })
    assertEquals("RENDERER_VERSION", code { Archives.renderer(asar, folder.newFolder(), JSONObject(fingerprint.toString()).put("appVersion", "0")) })
    assertEquals("RENDERER_INCOMPLETE", code { Archives.renderer(asar, folder.newFolder(), JSONObject(fingerprint.toString()).put("fileCount", 1)) })
    assertEquals("RENDERER_ENTRY", code { Archives.renderer(asar, folder.newFolder(), JSONObject(fingerprint.toString()).put("entryModule", "none.js")) })
    // 32 zero bytes are not a valid asar header.
    assertEquals("ASAR_HEADER", code { Archives.renderer(folder.newFile().apply { writeBytes(ByteArray(32)) }, folder.newFolder(), fingerprint) })
  }

  @Test
  fun manifestSignatureAndOrigins() {
    val manifest = UpdateHost().publish("r1", 1)
    assertNull(code { UpdateManager.validate(manifest) })
    // A higher nativeApi or minVersionCode means the app itself must be updated first.
    assertEquals("NATIVE_UPDATE_REQUIRED", code { UpdateManager.validate(JSONObject(manifest.toString()).put("nativeApi", 2)) })
    assertEquals("NATIVE_UPDATE_REQUIRED", code { UpdateManager.validate(JSONObject(manifest.toString()).put("minVersionCode", 4)) })
    assertEquals("RELEASE_ID", code { UpdateManager.validate(JSONObject(manifest.toString()).put("id", "../r1")) })
    // Returns a manifest copy with one field of its renderer section changed, so the cases do not
    // affect each other.
    val renderer = { key: String, value: Any -> JSONObject(manifest.toString()).also { it.getJSONObject("renderer").put(key, value) } }
    // A wrong source hash, an installer URL outside its expected origin, and a fileCount of 0 each
    // get their own code.
    assertEquals("MANIFEST_HASH", code { UpdateManager.validate(renderer("sourceSha256", "A".repeat(64))) })
    assertEquals("INSTALLER_ORIGIN", code { UpdateManager.validate(renderer("installerUrl", "https://persistent.oaistatic.com/other/ChatGPT-darwin-arm64-1.zip")) })
    assertEquals("MANIFEST_SIZE", code { UpdateManager.validate(renderer("fileCount", 0)) })

    assertNull(code { UpdateManager.ownedUrl("https://updates.example/v1/a") })
    // A host with an extra suffix, another port, user info, plain http, and a fragment are all
    // refused.
    for (bad in listOf("https://updates.example.evil/a", "https://updates.example:444/a", "https://u@updates.example/a", "http://updates.example/a", "https://updates.example/a#x")) {
      assertEquals(bad, "UPDATE_ORIGIN", code { UpdateManager.ownedUrl(bad) })
    }
    assertEquals("r-1.2_3", UpdateManager.safeId("r-1.2_3"))
    // A release id with letters, digits, dots, dashes and underscores is accepted. An empty id, a
    // leading dot, "..", a slash, and 81 characters are refused.
    for (bad in listOf("", ".r", "r..1", "r/1", "r".repeat(81))) assertEquals("RELEASE_ID", code { UpdateManager.safeId(bad) })

    // A lambda gives a new stream for each decode, since reading the certificate uses up its
    // stream.
    val certificate = { ByteArrayInputStream(UpdateHost.CERTIFICATE.encoded) }
    val payload = Base64.getEncoder().encodeToString("{\"id\":\"r1\"}".toByteArray())
    // A 256-byte zero signature and a 1025-byte signature both fail with UPDATE_SIGNATURE.
    val envelope = JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(ByteArray(256)))
    assertEquals("UPDATE_SIGNATURE", code { SignedRelease.decode(envelope, certificate()) })
    assertEquals("UPDATE_SIGNATURE", code { SignedRelease.decode(JSONObject(envelope.toString()).put("signature", Base64.getEncoder().encodeToString(ByteArray(1025))), certificate()) })
  }

  @Test
  fun apkProviderServesOnlyItsFile() {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    // The provider gives a type only for deck-update.apk and throws for any other name.
    assertTrue(runCatching { resolver.getType(Uri.parse("content://ax.maxim.deck.updates/other.apk")) }.isFailure)
    assertEquals("application/vnd.android.package-archive", resolver.getType(Uri.parse("content://ax.maxim.deck.updates/deck-update.apk")))
  }
}
