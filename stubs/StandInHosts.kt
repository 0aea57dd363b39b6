package ax.maxim.deck

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

/**
 * Server stand-in: HTTPS on this machine's loopback, port 443, for the outside hosts that the app
 * names (stubs/hosts maps their names here through jdk.net.hosts.file). Its certificate is issued
 * for those names by the stand-in CA that the build makes and the JVM trusts
 * (javax.net.ssl.trustStore). Each request goes to the stand-in for its Host and is kept in
 * [requests]. A JUnit rule: it serves for the length of one test.
 */
class StandInHosts(private vararg val hosts: Host) : ExternalResource() {
  /** One stand-in host: the names it answers for and how it answers. */
  interface Host {
    val names: Set<String>
    fun answer(request: RecordedRequest): MockResponse
  }

  private val server = MockWebServer()
  val requests = CopyOnWriteArrayList<RecordedRequest>()

  public override fun before() {
    val password = "standin".toCharArray()
    val store = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
    val caCertificate = store.getCertificate("standin-ca") as X509Certificate
    val ca = HeldCertificate(KeyPair(caCertificate.publicKey, store.getKey("standin-ca", password) as PrivateKey), caCertificate)
    val certificate = HeldCertificate.Builder()
      .apply { hosts.flatMap { it.names }.forEach(::addSubjectAlternativeName) }
      .signedBy(ca)
      .build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, caCertificate).build().sslSocketFactory())
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val name = request.url.host
        return hosts.firstOrNull { name in it.names }?.answer(request) ?: MockResponse.Builder().code(421).build()
      }
    }
    server.start(InetAddress.getLoopbackAddress(), 443)
  }

  public override fun after() = server.close()

  /** The requests that reached the host named [name]. */
  fun requestsTo(name: String) = requests.filter { it.url.host == name }
}
