package ax.maxim.deck

import java.net.InetAddress

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Limits subresource fetches to ChatGPT backend paths or HTTPS URLs on public hosts, and limits
 * the rendered MIME types to images and audio.
 */
object SubresourcePolicy {
    /**
     * Returns the URL to fetch or null; asset-host URLs come back rewritten to chatgpt.com.
     */
    fun destination(value: String): HttpUrl? {
        var url = value.toHttpUrlOrNull() ?: return null
        if (url.host == "appassets.androidplatform.net") {
            val path = url.encodedPath
            if (!path.startsWith("/__codex-api/") && !path.startsWith("/backend-api/")) return null
            // Local asset API paths are forwarded to the ChatGPT backend.
            url = "https://chatgpt.com${path.replaceFirst("/__codex-api/", "/backend-api/")}${url.encodedQuery?.let { "?$it" }.orEmpty()}".toHttpUrlOrNull() ?: return null
        }
        // Applies to rewritten URLs too: any port but 443, plain HTTP or embedded credentials is
        // refused.
        if (
            url.scheme != "https" ||
            url.port != 443 ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty()
        ) return null
        if (url.host == "chatgpt.com") {
            // On chatgpt.com only backend API paths pass.
            return url.takeIf { it.encodedPath.startsWith("/backend-api/") }
        }
        // Host names are judged by text alone and never resolved here.
        if (
            !url.host.contains('.') ||
            url.host.endsWith(".localhost") ||
            url.host.endsWith(".local") ||
            url.host.endsWith(".internal")
        ) return null
        // IP literals must name a public address.
        if (url.host.contains(':') || url.host.matches(Regex("[0-9.]+"))) {
            // A failed lookup counts as not public.
            val ok = runCatching { publicAddress(InetAddress.getByName(url.host)) }.getOrDefault(false)
            if (!ok) return null
        }
        return url
    }

    // Rejects local, private and multicast addresses, as well as carrier-grade NAT (100.64.0.0/10)
    // and benchmarking (198.18.0.0/15) ranges.
    fun publicAddress(address: InetAddress): Boolean {
        val bytes = address.address
        return when {
            address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress -> false
            bytes.size == 4 -> {
                val a = bytes[0].toInt() and 0xff
                val b = bytes[1].toInt() and 0xff
                a != 0 && a < 224 && !(a == 100 && b in 64..127) && !(a == 198 && b in 18..19)
            }
            // IPv6 unique local addresses (fc00::/7).
            bytes.size == 16 && (bytes[0].toInt() and 0xfe) == 0xfc -> false
            else -> true
        }
    }

    fun mimeAllowed(mime: String) = mime.startsWith("image/") || mime.startsWith("audio/")
}
