/*
 * Validates a voice catalog JSON object into a list of voices and the selected slug, then builds
 * the query URLs that fetch the catalog and choose a voice. selectionUrl accepts only slugs
 * present in a parsed catalog, so parse must run first.
 */
package ax.maxim.deck

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONObject

/** Parses the voice catalog and builds the voice settings URLs. */
object VoiceCatalog {
    data class Voice(val slug: String, val name: String, val description: String)
    data class Catalog(val selected: String?, val voices: List<Voice>)

    fun parse(value: JSONObject): Catalog {
        val array = value.getJSONArray("voices")
        /**
         * A missing array throws, and require rejects an empty list or one with more than 64
         * voices.
         */
        require(array.length() in 1..64)
        val voices = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val slug = item.getString("voice")
            // Each slug must be 1 to 100 letters, digits, underscores or hyphens.
            require(slug.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            Voice(
                slug = slug,
                name = item.optString("name", slug).take(200),
                description = item.optString("description", "").take(500),
            )
        }
        /**
         * Duplicate slugs fail, e.g. two entries with the same voice.
         */
        require(voices.map { it.slug }.distinct().size == voices.size)
        /**
         * selected stays null unless it names a listed voice.
         */
        val selected = value.optString("selected").takeIf { slug -> voices.any { it.slug == slug } }
        return Catalog(selected, voices)
    }

    fun catalogUrl(language: String): String {
        return "https://chatgpt.com/backend-api/settings/voices".toHttpUrl().newBuilder()
            .addQueryParameter("spoken_language", language)
            .addQueryParameter("voice_mode", "advanced").build().toString()
    }

    fun selectionUrl(catalog: Catalog, slug: String): String {
        require(catalog.voices.any { it.slug == slug })
        return "https://chatgpt.com/backend-api/settings/account_user_setting"
            .toHttpUrl().newBuilder()
            .addQueryParameter("feature", "voice_name")
            .addQueryParameter("value", slug).build().toString()
    }
}
