/*
 * Bridges app requests to a remote Codex app-server started over SSH, exchanging one JSON object
 * per line. handle validates each op and hands connects and writes to a single worker thread,
 * while a separate daemon thread reads the remote stream and forwards messages as events. A
 * generation counter is bumped by connect, disconnect and close, so any attempt holding an older
 * token aborts at its next check. stateLock guards publishing and clearing the current Connection.
 * A Connection becomes ready only after the initialize request, a matching response from the
 * reader and the initialized notification; stop tears it down once and reports status.
 */
package ax.maxim.deck

import android.content.Context

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.OutputStream
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

internal class RemoteCodex(context: Context) : NativeModule {
  /**
   * One worker with a queue of MAX_QUEUE (16) means connects and writes run one at a time in
   * submission order. AbortPolicy rejects the 17th pending task, and enqueue reports that
   * rejection as REMOTE_BUSY.
   */
  private val executor = ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    ArrayBlockingQueue(MAX_QUEUE),
    { runnable ->
      Thread(runnable, "remote-codex-commands").apply { isDaemon = true }
    },
    ThreadPoolExecutor.AbortPolicy(),
  )
  /**
   * Example: connect takes token 3, then the user disconnects and the counter becomes 4. The
   * connect's next check sees 4 != 3, throws InterruptedException and reports
   * REMOTE_CONNECT_CANCELLED.
   */
  private val generation = AtomicLong()
  private val stateLock = Any()
  @Volatile private var closed = false
  @Volatile private var connection: Connection? = null
  /**
   * Id of the newest connect request. sendStatus caches status only for this id, so events from a
   * superseded attempt cannot overwrite it.
   */
  @Volatile private var connectId: String? = null
  @Volatile private var status = JSONObject().put("state", "disconnected")

  /**
   * Returns true for the ops this module claims and false otherwise, leaving other ops to other
   * modules.
   */
  override fun handle(
    op: String,
    id: String,
    payload: JSONObject,
    send: (JSONObject) -> Unit,
  ): Boolean =
    when (op) {
      "remote.connect" -> {
        // A bad profile is rejected before any state changes, so an existing connection survives
        // it.
        val options = try {
          RemoteOptions.from(payload)
        } catch (_: Exception) {
          send(BridgeMessages.error(id, "INVALID_REMOTE_PROFILE", "Provide a valid host, port, SSH user, SHA256 host fingerprint, and imported private key. Only the pinned remote command is allowed."))
          return true
        }
        if (closed) {
          send(BridgeMessages.error(id, "REMOTE_CLOSED", "The remote adapter has closed."))
          return true
        }
        // Bumping before detach makes any older connect still queued or running see a stale token
        // at its next check.
        val token = generation.incrementAndGet()
        detach("Connection replaced. Any remote task may still be running.")
        connectId = id
        sendStatus(id, send, "connecting")
        enqueue(id, send) { connect(token, id, options, send) }
        true
      }
      "remote.status" -> {
        // The toString round trip copies the cached status, so adding fields does not mutate it.
        val current = JSONObject(status.toString())
          .put("connected", connection?.ready?.get() == true)
        connection?.initializeResponse?.opt("result")
          ?.let { current.put("initialization", it) }
        send(BridgeMessages.success(id, current))
        true
      }
      "remote.disconnect" -> {
        // Bumped even when no connection exists, so a connect still in progress is cancelled.
        generation.incrementAndGet()
        detach("Disconnected. This does not cancel a task already running on the remote host.")
        send(BridgeMessages.success(id, JSONObject().put("disconnected", true)))
        true
      }
      "remote.reply", "remote.rpc" -> {
        val message = payload.optJSONObject("message")
        if (message == null || !RemotePolicy.validMessage(message, op == "remote.reply")) {
          send(BridgeMessages.error(id, "INVALID_REMOTE_MESSAGE", "Expected an app-server request, notification, or response. Initialization belongs to the native adapter."))
        } else {
          val encoded = message.toString()
          // The limit counts UTF-8 bytes, not characters: 1000 'é' characters encode to 2000
          // bytes.
          if (encoded.toByteArray(Charsets.UTF_8).size > RemotePolicy.MAX_OUTBOUND_BYTES) {
            send(BridgeMessages.error(id, "REMOTE_MESSAGE_TOO_LARGE", "The app-server message exceeds the transport limit."))
          } else {
            val current = connection
            // Checked here to fail fast, then checked again on the worker because the connection
            // may be replaced while the task waits in the queue.
            if (current?.ready?.get() == true && !current.stopped.get()) {
              enqueue(id, send) {
                if (connection !== current || current.stopped.get()) {
                  send(BridgeMessages.error(id, "REMOTE_NOT_CONNECTED", "The remote connection changed before the message was sent."))
                } else {
                  try {
                    current.write(encoded)
                    send(BridgeMessages.success(id, JSONObject().put("sent", true)))
                  } catch (_: Exception) {
                    send(BridgeMessages.error(id, "REMOTE_SEND_FAILED", "The remote connection ended while sending. Check task status before retrying."))
                    // The error goes out first, then stop sends the status event that follows it.
                    stop(current, "error", "The SSH stream ended. Any remote task may still be running.")
                  }
                }
              }
            } else {
              send(BridgeMessages.error(id, "REMOTE_NOT_CONNECTED", "Connect and initialize the remote Codex host first."))
            }
          }
        }
        true
      }
      else -> false
    }

  /**
   * Rejection happens when the queue is full and also after close has shut the executor down. The
   * closed flag tells the two cases apart.
   */
  private fun enqueue(id: String, send: (JSONObject) -> Unit, action: () -> Unit) {
    try {
      executor.execute(action)
    } catch (_: RejectedExecutionException) {
      send(BridgeMessages.error(id, if (closed) "REMOTE_CLOSED" else "REMOTE_BUSY", if (closed) "The remote adapter has closed." else "The remote transport queue is full. Wait for existing requests before sending more."))
    }
  }

  private fun connect(
    token: Long,
    id: String,
    options: RemoteOptions,
    send: (JSONObject) -> Unit,
  ) {
    // A connect queued behind other work may already be stale when it starts.
    if (closed || generation.get() != token) {
      send(BridgeMessages.error(id, "REMOTE_CONNECT_CANCELLED", "The connection attempt was cancelled."))
      sendStatus(id, send, "error", "The connection attempt was cancelled.")
      return
    }
    val jsch = JSch()
    val repository = PinnedHostKeyRepository(options.fingerprint)
    jsch.setHostKeyRepository(repository)
    // Held outside the try so finally can zero them even when addIdentity throws before the inline
    // wipe.
    var keyBytes: ByteArray? = null
    var passphraseBytes: ByteArray? = null
    var session: Session? = null
    var active: Connection? = null
    try {
      // Whitespace is stripped so line-wrapped base64 decodes. Bad base64 or a bad size throws
      // IllegalArgumentException, which ends as SSH_CONNECT_FAILED unless cancellation applies.
      val key = options.privateKeyBase64.filterNot(Char::isWhitespace).let(Base64.getDecoder()::decode)
      keyBytes = key
      require(key.isNotEmpty() && key.size <= RemotePolicy.MAX_KEY_BYTES)
      val passphrase = options.passphrase?.toByteArray(Charsets.UTF_8)
      passphraseBytes = passphrase
      jsch.addIdentity("android-imported-key", key, null, passphrase)
      // Key material is wiped as soon as JSch holds the identity.
      key.fill(0)
      passphrase?.fill(0)
      session = jsch.getSession(options.user, options.host, options.port).apply {
        setConfig("StrictHostKeyChecking", "yes")
        setConfig("PreferredAuthentications", "publickey")
        setConfig(
          "server_host_key",
          "ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384," +
            "ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256",
        )
        setConfig(
          "PubkeyAcceptedAlgorithms",
          "ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384," +
            "ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256",
        )
        // Keepalives every 30 s, dropped after 3 misses, so a dead peer is noticed after about 90
        // s. The connect timeout is 15 s.
        setServerAliveInterval(30_000)
        setServerAliveCountMax(3)
        connect(15_000)
      }
      // Continues only if the pinned repository recorded an acceptance. Otherwise the catch checks
      // its rejected flag to choose the host-key error.
      require(repository.accepted.get())
      if (generation.get() != token || closed) throw InterruptedException()
      val ssh = session.openChannel("exec") as ChannelExec
      ssh.setPty(false)
      ssh.setCommand(RemotePolicy.COMMAND)
      // Remote stderr is discarded.
      ssh.setErrStream(object : OutputStream() {
        override fun write(b: Int) = Unit
      })
      val input = ssh.inputStream
      val writer = ssh.outputStream.bufferedWriter(Charsets.UTF_8)
      val current = Connection(id, send, token, jsch, session, ssh, writer)
      active = current
      // The final generation check and the publish happen under the lock that detach uses, so a
      // connection cleared by detach is never published afterwards.
      synchronized(stateLock) {
        if (generation.get() != token || closed) throw InterruptedException()
        connection = current
      }
      // The connection is published before the channel connects, so a disconnect during channel
      // setup can already stop it.
      ssh.connect(15_000)
      sendStatus(id, send, "initializing")
      // Reading runs on its own thread because the worker thread blocks below until the reader
      // counts the latch down.
      Thread({ readMessages(current, input.bufferedReader(Charsets.UTF_8)) }, "remote-codex-jsonl")
        .apply { isDaemon = true }.start()
      val initializeRequest = JSONObject()
        .put("id", current.initializeId)
        .put("method", "initialize")
        .put("params", JSONObject()
          .put("clientInfo", JSONObject()
            .put("name", "android_desktop_prototype")
            .put("title", "Deck")
            .put("version", BuildConfig.VERSION_NAME))
          .put("capabilities", JSONObject().put("experimentalApi", true)))
      current.write(initializeRequest.toString())
      // stop() also counts the latch down, so a dropped stream wakes this wait early. The checks
      // below then tell cancellation and a stream that ended without a response apart from success.
      if (!current.initialized.await(20, TimeUnit.SECONDS)) {
        throw RemoteInitializationException("Remote initialization timed out. Check the pinned CLI and isolated host setup.")
      }
      // stop also releases the latch, so a cancelled attempt wakes early and is caught here.
      if (generation.get() != token) {
        throw InterruptedException()
      }
      val response = current.initializeResponse
        ?: throw RemoteInitializationException("The remote process ended before initialization completed.")
      if (response.has("error") || !response.has("result")) {
        throw RemoteInitializationException("The remote Codex server rejected initialization. Check CLI compatibility.")
      }
      current.write(JSONObject().put("method", "initialized").toString())
      // Ready is set under the lock after a final check, so a concurrent stop or detach cannot be
      // followed by a "connected" status.
      synchronized(stateLock) {
        if (current.stopped.get() || generation.get() != token || connection !== current) {
          throw InterruptedException()
        }
        current.ready.set(true)
        sendStatus(id, send, "connected")
        send(BridgeMessages.success(id, JSONObject()
          .put("connected", true)
          .put("initialized", true)
          .put("initialization", response.opt("result"))))
      }
    } catch (exception: Exception) {
      // Cancellation takes priority, so a host-key rejection racing with a disconnect is reported
      // as cancelled.
      val cancelled = generation.get() != token || closed || exception is InterruptedException
      val code: String
      val message: String
      if (cancelled) {
        code = "REMOTE_CONNECT_CANCELLED"
        message = "The connection attempt was cancelled."
      } else if (repository.rejected.get()) {
        code = "SSH_HOST_KEY_MISMATCH"
        message = "The SSH host key does not match the pinned SHA256 fingerprint. Verify it independently before changing the profile."
      } else if (exception is RemoteInitializationException) {
        code = "REMOTE_INITIALIZATION_FAILED"
        message = exception.message ?: "Remote initialization failed."
      } else {
        code = "SSH_CONNECT_FAILED"
        message = "SSH connection failed. Check reachability, the imported key and passphrase, SSH access, and the isolated server setup."
      }
      send(BridgeMessages.error(id, code, message))
      // If a Connection was built, stop tears it down and reports status. Otherwise the session
      // and identities are released here.
      active?.let { stop(it, "error", message) }
        ?: run {
          session?.disconnect()
          runCatching { jsch.removeAllIdentity() }
          sendStatus(id, send, "error", message)
        }
    } finally {
      // Zeroing again is harmless and covers paths that threw before the inline wipe.
      keyBytes?.fill(0)
      passphraseBytes?.fill(0)
    }
  }

  private fun readMessages(current: Connection, reader: BufferedReader) {
    try {
      reader.use {
        while (!current.stopped.get()) {
          // A null from RemotePolicy.readLine ends the loop as end of stream.
          val line = RemotePolicy.readLine(it) ?: break
          if (line.isBlank()) continue
          // A malformed line throws here and ends in the catch, which stops the connection with an
          // error.
          val message = JSONObject(line)
          // The initialize response is consumed here and never forwarded.
          if (message.opt("id") == current.initializeId && !message.has("method")) {
            current.initializeResponse = message
            current.initialized.countDown()
          } else {
            current.send(BridgeMessages.event(current.id, "remote.message", JSONObject().put("message", message)))
          }
        }
      }
      // If the connection was already stopped, stop sent status, so nothing more is reported.
      if (!current.stopped.get()) {
        stop(
          current,
          "disconnected",
          "The remote process ended (exit status ${current.channel.exitStatus}). Any remote task may still be running.",
        )
      }
    } catch (_: Exception) {
      if (!current.stopped.get()) {
        stop(
          current,
          "error",
          "The remote JSON stream ended or contained an invalid message. Check task status before reconnecting.",
        )
      }
    }
  }

  private fun detach(message: String) {
    // The slot is cleared under the lock, and the slower teardown in stop runs outside it.
    val current = synchronized(stateLock) {
      connection.also { connection = null }
    }
    if (current != null) stop(current, "disconnected", message)
  }

  private fun stop(current: Connection, state: String, message: String) {
    synchronized(stateLock) {
      // compareAndSet makes stop run once when the reader, the worker and detach race to stop the
      // same connection.
      if (!current.stopped.compareAndSet(false, true)) return
      current.ready.set(false)
      if (connection === current) connection = null
    }
    // This releases a connect still waiting in await instead of making it wait the full 20 s.
    current.initialized.countDown()
    current.channel.disconnect()
    current.session.disconnect()
    runCatching { current.jsch.removeAllIdentity() }
    sendStatus(current.id, current.send, state, message)
  }

  override fun close() {
    // closed is set first so rejected tasks report REMOTE_CLOSED, and the generation bump cancels
    // any connect in progress before shutdownNow interrupts the worker.
    closed = true
    generation.incrementAndGet()
    detach("The app closed its SSH connection. This does not cancel a remote task.")
    executor.shutdownNow()
  }

  private fun sendStatus(
    id: String,
    send: (JSONObject) -> Unit,
    state: String,
    message: String? = null,
  ) {
    val current = JSONObject().put("state", state).put("connectionId", id)
    message?.let { current.put("message", it) }
    // A separate copy is cached so the object passed to send is not shared with the stored status.
    if (connectId == id) status = JSONObject(current.toString())
    send(BridgeMessages.event(id, "remote.status", current))
  }

  /**
   * Holds one SSH exec session with its writer and handshake state. A new Connection is built for
   * each connect attempt.
   */
  private class Connection(
    val id: String,
    val send: (JSONObject) -> Unit,
    token: Long,
    val jsch: JSch,
    val session: Session,
    val channel: ChannelExec,
    private val writer: BufferedWriter,
  ) {
    @Volatile var initializeResponse: JSONObject? = null
    val stopped = AtomicBoolean()
    val ready = AtomicBoolean()
    val initialized = CountDownLatch(1)
    /**
     * The token in the id gives each attempt a distinct initialize id, so a late response from an
     * older attempt cannot match.
     */
    val initializeId = "${RemotePolicy.INITIALIZE_PREFIX}$token"

    /**
     * Synchronized so the handshake and queued messages never interleave. The newline ends each
     * JSON message and flush sends it at once.
     */
    @Synchronized
    fun write(message: String) {
      // Writing after stop throws IllegalStateException, which callers catch as a send or connect
      // failure.
      check(!stopped.get())
      writer.write(message)
      writer.write("\n")
      writer.flush()
    }
  }

  private class RemoteInitializationException(message: String) : Exception(message)

  private companion object {
    const val MAX_QUEUE = 16
  }
}
