package ax.maxim.deck

import java.io.InputStream
import java.io.OutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Server stand-in: an SSH host on this machine's loopback (stubs/hosts names it
 * remote-codex.example), on a free port, for a JUnit test. It lets in only [clientKey], by public
 * key. For exactly RemotePolicy.COMMAND it runs a stand-in app-server that speaks JSON-RPC lines
 * on stdio: it answers initialize and every request with a result made from the method and params,
 * keeps notifications and replies, and [send]s messages of its own. Any other command is refused.
 */
class RemoteHost : ExternalResource() {
  val hostKey: KeyPair = rsa()
  val clientKey: KeyPair = rsa()
  val received = CopyOnWriteArrayList<JSONObject>()
  private val server = SshServer.setUpDefaultServer()
  @Volatile private var output: OutputStream? = null
  val port get() = server.port
  val fingerprint: String get() = KeyUtils.getFingerPrint(hostKey.public)

  /** The profile that remote.connect takes for this host. */
  fun profile() = JSONObject()
    .put("host", "remote-codex.example").put("port", port).put("user", "codex")
    .put("hostKeyFingerprint", fingerprint)
    .put("privateKeyBase64", Base64.getEncoder().encodeToString(
      ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(clientKey.private.encoded) + "\n-----END PRIVATE KEY-----\n").toByteArray()))

  public override fun before() {
    server.host = "127.0.0.1"
    server.port = 0
    server.keyPairProvider = KeyPairProvider.wrap(hostKey)
    server.publickeyAuthenticator = org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator { _, key, _ -> KeyUtils.compareKeys(key, clientKey.public) }
    server.passwordAuthenticator = null
    server.keyboardInteractiveAuthenticator = null
    server.setCommandFactory { _, command -> if (command == RemotePolicy.COMMAND) AppServer() else Refused() }
    server.start()
  }

  public override fun after() = server.stop(true)

  /** Sends a request or notification of the app-server's own. */
  fun send(message: JSONObject) = output!!.run {
    synchronized(this) {
      write((message.toString() + "\n").toByteArray())
      flush()
    }
  }

  private abstract class Streams : Command {
    var input: InputStream? = null
    var out: OutputStream? = null
    var exit: ExitCallback? = null
    override fun setInputStream(value: InputStream) { input = value }
    override fun setOutputStream(value: OutputStream) { out = value }
    override fun setErrorStream(value: OutputStream) = Unit
    override fun setExitCallback(value: ExitCallback) { exit = value }
    override fun destroy(channel: ChannelSession) = Unit
  }

  private class Refused : Streams() {
    override fun start(channel: ChannelSession, env: Environment) = exit!!.onExit(127, "command refused")
  }

  private inner class AppServer : Streams() {
    override fun start(channel: ChannelSession, env: Environment) {
      output = out
      Thread {
        input!!.bufferedReader().forEachLine { line ->
          val message = JSONObject(line)
          received += message
          if (message.has("method") && message.has("id")) {
            send(JSONObject().put("id", message.get("id")).put("result", JSONObject()
              .put("method", message.getString("method")).put("params", message.opt("params") ?: JSONObject.NULL)))
          }
        }
        exit!!.onExit(0)
      }.apply { isDaemon = true }.start()
    }
  }

  private companion object {
    fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  }
}
