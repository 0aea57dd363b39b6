/*
 * Validates an artifact URL string and returns it parsed: it must be HTTPS on port 443 with no
 * user info, and on chatgpt.com, delegated to ProductNetworkPolicy, or on a listed signed host,
 * fragment removed; failures throw IllegalArgumentException.
 */
package ax.maxim.deck

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Accepts only HTTPS artifact URLs on ChatGPT or on the exact signed file hosts. */
internal object ArtifactDownloadPolicy {
    private val signedHosts = setOf(
        "files.oaiusercontent.com",
        "oaidalleapiprodscus.blob.core.windows.net",
    )

    fun destination(value: String): HttpUrl {
        require(value.startsWith("https://", ignoreCase = true))
        val url = requireNotNull(value.toHttpUrlOrNull())
        require(url.port == 443 && url.username.isEmpty() && url.password.isEmpty())
        if (url.host == "chatgpt.com") return ProductNetworkPolicy.destination(value, false)
        require(url.host in signedHosts)
        return url.newBuilder().fragment(null).build()
    }
}
