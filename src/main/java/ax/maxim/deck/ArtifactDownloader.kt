/*
 * Downloads an artifact URL into a content URI asynchronously, passing an error code, or null on
 * success, to the done callback. save validates the URL through ArtifactDownloadPolicy, adds the
 * session bearer token, account id and WebView cookies only for chatgpt.com, then download
 * enqueues the call on OkHttp. The body is streamed into a temporary cache file under a size cap
 * and then copied to the destination. Between chunks, ensureCurrent stops the transfer if the
 * downloader closed, the call was cancelled or the session changed. Every in-flight call is held
 * in tasks so that the session listener and close can cancel it.
 */
package ax.maxim.deck

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Retrieves an artifact with only the destination-scoped ChatGPT credentials. */
internal class ArtifactDownloader(
    context: Context,
    private val sessions: SessionStore,
): AutoCloseable {
    private val context = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reaches onResponse and is rejected as
     * DOWNLOAD_REDIRECT_BLOCKED instead of being fetched from a host the policy never checked.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()
    private val closed = AtomicBoolean()
    /**
     * A concurrent set, because OkHttp callbacks, the session listener and close may touch it from
     * different threads.
     */
    private val tasks = ConcurrentHashMap.newKeySet<Download>()
    /**
     * On a session change, cancels each call whose snapshot is no longer current; calls made
     * without a snapshot keep running.
     */
    private val changed: () -> Unit = {
        tasks.forEach {
            if (it.snapshot != null && !sessions.isCurrent(it.snapshot)) it.call.cancel()
        }
    }

    init {
        sessions.addListener(changed)
    }

    fun save(value: String, destination: Uri, done: (String?) -> Unit) {
        try {
            check(!closed.get())
            val url = ArtifactDownloadPolicy.destination(value)
            // chatgpt.com needs a session, and a SessionException yields its own code. Other hosts
            // take a session if one exists, so a later change still cancels them, but they proceed
            // without one.
            val snapshot = if (url.host == "chatgpt.com") {
                sessions.requireSession()
            } else {
                runCatching { sessions.requireSession() }.getOrNull()
            }
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Deck/1.0 (Android)")
            if (url.host == "chatgpt.com") {
                requireNotNull(snapshot)
                request.header("Authorization", "Bearer ${snapshot.accessToken}")
                    .header("ChatGPT-Account-Id", snapshot.accountId)
                // Only chatgpt.com gets the WebView cookies for this URL; signed hosts receive no
                // credentials.
                CookieManager.getInstance().getCookie(url.toString())?.let {
                    request.header("Cookie", it)
                }
            }
            download(client.newCall(request.build()), snapshot, destination, done)
        } catch (error: SessionStore.SessionException) {
            done(error.code)
        } catch (_: Exception) {
            done("DOWNLOAD_UNAVAILABLE")
        }
    }

    private fun download(
        call: Call,
        snapshot: SessionStore.Snapshot?,
        destination: Uri,
        done: (String?) -> Unit,
    ) {
        val task = Download(call, snapshot)
        tasks.add(task)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                tasks.remove(task)
                // A call cancelled by the session listener fails with an IOException, so it is
                // reported as SESSION_CHANGED rather than a plain failure.
                done(if (snapshot != null && !sessions.isCurrent(snapshot)) "SESSION_CHANGED" else "DOWNLOAD_FAILED")
            }

            override fun onResponse(call: Call, response: Response) {
                var failure: String? = null
                var staging: File? = null
                try {
                    // The response is closed once the body is staged, before writing to the destination
                    val file = response.use {
                        ensureCurrent(task)
                        if (response.code in 300..399) {
                            throw DownloadException("DOWNLOAD_REDIRECT_BLOCKED")
                        }
                        if (!response.isSuccessful) {
                            throw DownloadException("DOWNLOAD_HTTP_${response.code}")
                        }
                        // contentLength is -1 when unknown, so this only rejects declared sizes;
                        // the counter in the loop enforces the cap for all other bodies.
                        if (response.body.contentLength() > MAX_BYTES) {
                            throw DownloadException("DOWNLOAD_TOO_LARGE")
                        }
                        val file = File.createTempFile("artifact-", ".partial", context.cacheDir)
                        // Set before any write so that finally deletes the partial file on every
                        // path.
                        staging = file
                        response.body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                                var total = 0L
                                while (true) {
                                    ensureCurrent(task)
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // With the cap at 268,435,456 bytes, a chunk that takes total
                                    // to 268,435,457 aborts the download.
                                    if (total > MAX_BYTES) {
                                        throw DownloadException("DOWNLOAD_TOO_LARGE")
                                    }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        file
                    }
                    ensureCurrent(task)
                    // "wt" truncates existing content; a null stream from the resolver becomes
                    // DOWNLOAD_STORAGE_FAILED.
                    context.contentResolver.openOutputStream(destination, "wt")?.use { output ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                            while (true) {
                                ensureCurrent(task)
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                        }
                    } ?: throw DownloadException("DOWNLOAD_STORAGE_FAILED")
                    // A cancellation or session change during the last write still counts as a
                    // failure.
                    ensureCurrent(task)
                } catch (error: DownloadException) {
                    failure = error.code
                } catch (_: Exception) {
                    failure = "DOWNLOAD_FAILED"
                } finally {
                    staging?.delete()
                    tasks.remove(task)
                }
                if (failure != null) {
                    // Reopening with "wt" truncates whatever was partly written, leaving the
                    // destination empty; errors here are ignored.
                    runCatching { context.contentResolver.openOutputStream(destination, "wt")?.close() }
                }
                done(failure)
            }
        })
    }

    private fun ensureCurrent(task: Download) {
        // Cancellation is checked before the session, so a closed downloader reports
        // DOWNLOAD_CANCELLED even after a session change.
        if (closed.get() || task.call.isCanceled()) throw DownloadException("DOWNLOAD_CANCELLED")
        if (task.snapshot != null && !sessions.isCurrent(task.snapshot)) {
            throw DownloadException("SESSION_CHANGED")
        }
    }

    override fun close() {
        // Setting the flag first makes running copy loops stop at their next check, and later save
        // calls fail check and report DOWNLOAD_UNAVAILABLE.
        closed.set(true)
        sessions.removeListener(changed)
        tasks.forEach { it.call.cancel() }
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    private data class Download(val call: Call, val snapshot: SessionStore.Snapshot?)
    private class DownloadException(val code: String) : Exception()

    companion object {
        /**
         * 256 MiB.
         */
        private const val MAX_BYTES = 256L * 1024 * 1024
    }
}
