package ax.maxim.deck

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * Server stand-in for updates.example, persistent.oaistatic.com and diagnostics.example, served by
 * [StandInHosts]. [publish] builds a release from the folder stubs/release: it packs app/ into an
 * app.asar inside an installer zip, fills renderer-config.json with what it computed, zips
 * prototype/ as the adapters, hashes all three, and signs the channel manifest with
 * stubs/update-signing-key.pem, the key of assets/deck-update-certificate.der. It can add an app
 * update APK made with aapt and signed with jarsigner. Diagnostics uploads are kept and answered 202.
 */
class UpdateHost(private val folder: File = File("stubs/release")) : StandInHosts.Host {
  override val names = setOf("updates.example", "persistent.oaistatic.com", "diagnostics.example")
  private val files = ConcurrentHashMap<String, ByteArray>()
  @Volatile private var channel = ByteArray(0)
  val uploads = CopyOnWriteArrayList<JSONObject>()

  override fun answer(request: RecordedRequest): MockResponse {
    val path = request.url.host + request.url.encodedPath
    if (path == "diagnostics.example/v1/diagnostics" && request.method == "POST") {
      uploads += JSONObject(request.body!!.utf8())
      return MockResponse.Builder().code(202).build()
    }
    val body = if (path == "updates.example/v1/channel/stable") channel else files[path] ?: return MockResponse.Builder().code(404).build()
    return MockResponse.Builder().body(Buffer().write(body)).build()
  }

  /**
   * Makes release [id] the channel's, with an app update of [apkVersionCode] if given; with
   * [badSignature] the signature is made over other bytes. Returns the manifest.
   */
  fun publish(id: String, sequence: Long, apkVersionCode: Int? = null, badSignature: Boolean = false): JSONObject {
    val app = File(folder, "app")
    val packageJson = JSONObject(File(app, "package.json").readText())
    val webview = webview()
    val asar = asar()
    val version = packageJson.getString("version")
    val installer = zip(mapOf("Deck.app/Contents/Resources/app.asar" to asar))
    val installerPath = "persistent.oaistatic.com/codex-app-prod/ChatGPT-darwin-arm64-$version.zip"
    files[installerPath] = installer
    val config = JSONObject(File(folder, "prototype/renderer-config.json").readText())
      .put("appVersion", version)
      .put("buildNumber", packageJson.getString("codexBuildNumber"))
      .put("sourceSha256", sha256(asar))
      .put("fileCount", webview.size)
      .put("totalBytes", webview.sumOf(File::length))
    val adapters = zip(listOf("boot.html", "boot.js").associate { "prototype/$it" to File(folder, "prototype/$it").readBytes() } +
      mapOf("prototype/renderer-config.json" to config.toString().toByteArray()))
    files["updates.example/v1/releases/$id/adapters.zip"] = adapters
    val manifest = JSONObject()
      .put("schema", 1).put("nativeApi", 1).put("minVersionCode", 1).put("id", id).put("sequence", sequence)
      .put("renderer", JSONObject(config.toString())
        .put("installerUrl", "https://$installerPath")
        .put("installerSha256", sha256(installer))
        .put("installerBytes", installer.size))
      .put("adapters", JSONObject()
        .put("url", "https://updates.example/v1/releases/$id/adapters.zip")
        .put("sha256", sha256(adapters))
        .put("bytes", adapters.size))
    if (apkVersionCode != null) {
      val apk = apk(apkVersionCode)
      files["updates.example/v1/releases/$id/deck.apk"] = apk
      manifest.put("apk", JSONObject().put("versionCode", apkVersionCode).put("url", "https://updates.example/v1/releases/$id/deck.apk")
        .put("bytes", apk.size).put("sha256", sha256(apk)))
    }
    val payload = manifest.toString().toByteArray()
    val signature = Signature.getInstance("SHA256withRSA").run {
      initSign(KEY)
      update(if (badSignature) payload + 0 else payload)
      sign()
    }
    channel = JSONObject()
      .put("payload", Base64.getEncoder().encodeToString(payload))
      .put("signature", Base64.getEncoder().encodeToString(signature))
      .toString().toByteArray()
    return manifest
  }

  private fun webview() = File(folder, "app/webview").walkTopDown().filter(File::isFile).sortedBy { it.path }.toList()

  /** An ASAR archive of the release's app/ folder: header pickle, JSON index, data. */
  fun asar(): ByteArray {
    val root = File(folder, "app")
    val files = listOf(File(root, "package.json")) + webview()
    val index = JSONObject()
    val data = ByteArrayOutputStream()
    for (file in files) {
      val parts = file.relativeTo(root).invariantSeparatorsPath.split("/")
      var directory = index
      parts.dropLast(1).forEach { directory = directory.optJSONObject(it)?.getJSONObject("files") ?: JSONObject().also { files -> directory.put(it, JSONObject().put("files", files)) } }
      directory.put(parts.last(), JSONObject().put("size", file.length()).put("offset", data.size().toString()))
      data.write(file.readBytes())
    }
    val header = JSONObject().put("files", index).toString().toByteArray()
    val padded = (header.size + 3) / 4 * 4
    val out = ByteBuffer.allocate(16 + padded).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(4).putInt(padded + 8).putInt(padded + 4).putInt(header.size).put(header)
    return out.array() + data.toByteArray()
  }

  private fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip -> entries.forEach { (name, value) -> zip.putNextEntry(ZipEntry(name)); zip.write(value); zip.closeEntry() } }
  }.toByteArray()

  /** An APK of this package at [versionCode], signed with the update certificate's key. */
  private fun apk(versionCode: Int): ByteArray {
    val work = kotlin.io.path.createTempDirectory("standin-apk").toFile()
    File(work, "AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ax.maxim.deck" android:versionCode="$versionCode" android:versionName="$versionCode.0"/>""")
    val store = KeyStore.getInstance("PKCS12").apply {
      load(null)
      setKeyEntry("update", KEY, "standin".toCharArray(), arrayOf(CERTIFICATE))
    }
    File(work, "signing.p12").outputStream().use { store.store(it, "standin".toCharArray()) }
    run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "deck.apk")
    run(work, "jarsigner", "-keystore", "signing.p12", "-storepass", "standin", "deck.apk", "update")
    return File(work, "deck.apk").readBytes().also { work.deleteRecursively() }
  }

  private fun run(directory: File, vararg command: String) {
    val process = ProcessBuilder(*command).directory(directory).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  companion object {
    val CERTIFICATE = File("src/main/assets/deck-update-certificate.der").inputStream()
      .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }!!
    private val KEY = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
      File("stubs/update-signing-key.pem").readText().substringAfter("-----BEGIN PRIVATE KEY-----").substringBefore("-----END"))))
  }
}
