/*
 * Turns a channel playlist into `Channel` values, either from a cached file in app storage or by
 * downloading it over a given `Network`. A download tries each configured source in order and
 * follows redirects one hop at a time. A body counts as valid only if it looks like M3U and yields
 * at least one channel. The first valid source's raw text is written to the cache, and its
 * original and final URLs go into preferences. Reading the cache later re-parses that text,
 * resolving relative entries against the stored final URL first and the source URL second.
 */
package com.dorravik.player

import android.content.Context
import android.net.Network
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object ChannelRepository {
    /**
     * Checked before each hop is taken, so at most eight redirects are followed and a ninth
     * redirect response throws.
     */
    private const val MAX_REDIRECTS = 8
    /**
     * Only these statuses are followed; any status outside 200..299 and this set fails the source.
     */
    private val redirectCodes = setOf(301, 302, 303, 307, 308)

    /**
     * Downloads only when the cache is missing, yields no channels, or fails to parse; a failed
     * download surfaces as the `IllegalStateException` from `downloadFirstValid`.
     */
    fun loadCachedOrDownload(context: Context, ethernetNetwork: Network): List<Channel> {
        val cached = loadCacheOnly(context)
        if (cached.isNotEmpty()) return cached
        return refresh(context, ethernetNetwork)
    }

    fun loadCacheOnly(context: Context): List<Channel> {
        val cacheFile = File(context.filesDir, "tv.m3u")
        if (!cacheFile.isFile || cacheFile.length() <= 0L) return emptyList()

        val prefs = context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("playlist_effective_url", null)
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: prefs.getString("playlist_source_url", null)
                ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            .orEmpty()

        // Any parse error deletes the cache file and returns an empty list, which makes
        // `loadCachedOrDownload` fall through to a download.
        return runCatching {
            val channels = parseM3u(cacheFile.readText(Charsets.UTF_8), baseUrl)
            if (channels.isNotEmpty()) {
                DebugLog.write(context, "PLAYLIST", "Loaded ${channels.size} channels from cache (${cacheFile.length()} bytes), base=$baseUrl")
            } else {
                cacheFile.delete() // empty/corrupt cache → drop it
            }
            channels
        }.getOrElse {
            DebugLog.exception(context, "PLAYLIST-CACHE", it)
            cacheFile.delete()
            emptyList()
        }
    }

    /**
     * The download and validation finish before the cache is touched, so a failure throws and
     * leaves the old cache in place.
     */
    fun refresh(context: Context, ethernetNetwork: Network): List<Channel> {
        val result = downloadFirstValid(context, ethernetNetwork)
        // The raw text is stored rather than the parsed channels; it is parsed again on every
        // cache load.
        saveCache(context, result.download.text, result.download.sourceUrl, result.download.effectiveUrl)
        DebugLog.write(
            context,
            "PLAYLIST",
            "Saved playlist: ${result.download.text.toByteArray(Charsets.UTF_8).size} bytes, ${result.channels.size} channels, source=${result.download.sourceUrl}, final=${result.download.effectiveUrl}"
        )
        result.channels.firstOrNull()?.let {
            DebugLog.write(context, "PLAYLIST", "First channel: ${it.number} ${it.name} -> ${it.url}")
        }
        return result.channels
    }

    /**
     * Runs the same download and validation as `refresh` but writes nothing to the cache or
     * preferences.
     */
    fun check(context: Context, ethernetNetwork: Network): PlaylistCheck {
        val result = downloadFirstValid(context, ethernetNetwork)
        DebugLog.write(
            context,
            "CHECK",
            "Playlist check OK: ${result.channels.size} channels; source=${result.download.sourceUrl}; redirects=${result.download.redirectCount}; final=${result.download.effectiveUrl}"
        )
        return PlaylistCheck(
            channelCount = result.channels.size,
            byteCount = result.download.text.toByteArray(Charsets.UTF_8).size,
            firstChannel = result.channels.firstOrNull()?.let { "${it.number} ${it.name}" },
            sourceUrl = result.download.sourceUrl,
            effectiveUrl = result.download.effectiveUrl,
            redirectCount = result.download.redirectCount
        )
    }

    fun clearCache(context: Context) {
        File(context.filesDir, "tv.m3u").delete()
        // `playlist_last_update_ms` is left in place; only the file and the two URLs are removed.
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
            .edit()
            .remove("playlist_effective_url")
            .remove("playlist_source_url")
            .apply()
        DebugLog.write(context, "PLAYLIST", "Playlist cache cleared")
    }

    fun hasCache(context: Context): Boolean {
        val f = File(context.filesDir, "tv.m3u")
        return f.isFile && f.length() > 0L
    }

    fun cacheInfo(context: Context): String {
        val f = File(context.filesDir, "tv.m3u")
        // Returns the cache file's byte length as decimal digits, or an empty string when there is
        // no usable cache.
        return if (hasCache(context)) "" + f.length() + "" else ""
    }

    fun cachedSource(context: Context): String? {
        val prefs = context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        // A blank stored value is reported as null, the same as a missing one.
        return prefs.getString("playlist_source_url", null)?.takeIf { it.isNotBlank() }
    }

    fun cachedEffectiveUrl(context: Context): String? {
        val prefs = context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        return prefs.getString("playlist_effective_url", null)?.takeIf { it.isNotBlank() }
    }

    private fun saveCache(context: Context, text: String, sourceUrl: String, effectiveUrl: String) {
        val target = File(context.filesDir, "tv.m3u")
        // The text goes to a temp file first; if the rename fails, it is written straight to the
        // target and the temp file is removed.
        val temp = File(context.filesDir, "tv.m3u.tmp")
        temp.writeText(text, Charsets.UTF_8)
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            target.writeText(text, Charsets.UTF_8)
            temp.delete()
        }

        // The timestamp is put into preferences before the scheduler call, and `apply` updates the
        // in-memory preferences immediately.
        val now = System.currentTimeMillis()
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
            .edit()
            .putString("playlist_source_url", sourceUrl)
            .putString("playlist_effective_url", effectiveUrl)
            .putLong("playlist_last_update_ms", now)
            .apply()

        PlaylistUpdateScheduler.scheduleSevenDaysFromLastSuccess(context)
    }

    /**
     * The `return` inside the `forEachIndexed` lambda leaves the whole function at the first valid
     * source. Catching `Throwable` per source means any error moves on to the next one. If every
     * source fails, the thrown exception joins all the reasons and carries the last error as its
     * cause.
     */
    private fun downloadFirstValid(context: Context, network: Network): ValidatedDownload {
        val failures = mutableListOf<String>()
        var lastError: Throwable? = null

        AppConfig.PLAYLIST_SOURCES.forEachIndexed { index, source ->
            val role = if (index == 0) "PRIMARY" else "BACKUP"
            DebugLog.write(context, "PLAYLIST-SOURCE", "${index + 1}/${AppConfig.PLAYLIST_SOURCES.size} $role: $source")
            try {
                val download = downloadPlaylist(context, network, source)
                val body = download.text.trimStart()
                require(body.isNotBlank()) { "Playlist response is empty" }
                // Any line may carry the marker, not only the first, so leading junk is tolerated,
                // but an HTML error page with neither tag is rejected.
                val looksLikeM3u = body.lineSequence().any { line ->
                    val trimmed = line.trimStart()
                    trimmed.startsWith("#EXTM3U", ignoreCase = true) || trimmed.startsWith("#EXTINF", ignoreCase = true)
                }
                require(looksLikeM3u) { "Response is not an M3U playlist" }
                // Relative entries resolve against the final URL after redirects, not the
                // configured source.
                val channels = parseM3u(download.text, download.effectiveUrl)
                require(channels.isNotEmpty()) { "Playlist contains no playable channels" }

                DebugLog.write(context, "PLAYLIST-SOURCE", "SUCCESS $role: $source -> ${channels.size} channels")
                return ValidatedDownload(download, channels)
            } catch (error: Throwable) {
                lastError = error
                val reason = "${error.javaClass.simpleName}: ${error.message ?: "without message"}"
                failures += "$source -> $reason"
                DebugLog.write(context, "PLAYLIST-SOURCE", "FAILED $role: $source -> $reason")
            }
        }

        throw IllegalStateException(
            "No playlist source worked. ${failures.joinToString(" | ")}",
            lastError
        )
    }

    /**
     * Redirects are followed by hand so every hop uses the same `Network` and is counted and
     * logged. `visited` catches cycles: A → B → A throws when A comes up a second time.
     */
    private fun downloadPlaylist(context: Context, network: Network, sourceUrl: String): DownloadResult {
        var current = URI.create(sourceUrl).toURL()
        var redirects = 0
        val visited = linkedSetOf<String>()

        while (true) {
            val key = current.toExternalForm()
            if (!visited.add(key)) throw IllegalArgumentException("Playlist redirect loop: $key")

            val started = System.currentTimeMillis()
            // `Network.openConnection` sends this request over that specific network rather than
            // the default route.
            val connection = network.openConnection(current) as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 3000
                connection.readTimeout = 7000
                connection.useCaches = false
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "audio/x-mpegurl, application/vnd.apple.mpegurl, text/plain, */*")
                // Asking for identity encoding lets the body be read as plain UTF-8 without
                // decompression.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Connection", "close")
                connection.setRequestProperty("User-Agent", "")

                // Reading `responseCode` is what actually sends the request.
                val status = connection.responseCode
                val elapsed = System.currentTimeMillis() - started
                val location = connection.getHeaderField("Location")?.trim()
                DebugLog.write(
                    context,
                    "HTTP",
                    "GET ${current.toExternalForm()} -> $status" + "" + elapsed + "" +
                        (if (location.isNullOrBlank()) "" else " Location=$location")
                )

                when {
                    status in 200..299 -> {
                        val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // A leading byte order mark is stripped; `sourceUrl` stays the configured
                        // address while `effectiveUrl` is the hop that answered with 2xx.
                        return DownloadResult(text.removePrefix("\uFEFF"), sourceUrl, current.toExternalForm(), redirects)
                    }
                    status in redirectCodes -> {
                        if (redirects >= MAX_REDIRECTS) throw IllegalArgumentException("Too many playlist redirects (>${MAX_REDIRECTS})")
                        if (location.isNullOrBlank()) throw IllegalArgumentException("Playlist HTTP $status without Location header")
                        val next = resolveRedirect(current, location)
                        // Blocks redirects to schemes the loop is not meant to follow.
                        if (!next.protocol.equals("http", ignoreCase = true) && !next.protocol.equals("https", ignoreCase = true)) {
                            throw IllegalArgumentException("Unsupported redirect protocol: ${next.protocol}")
                        }
                        current = next
                        redirects += 1
                    }
                    else -> throw IllegalArgumentException("Playlist HTTP status: $status")
                }
            } catch (error: Throwable) {
                // Every error is logged per hop and then rethrown unchanged, so
                // `downloadFirstValid` still sees the original type.
                DebugLog.exception(context, "HTTP", error)
                throw error
            } finally {
                // Runs for redirect hops too, so each hop's connection is released before the next
                // one opens.
                connection.disconnect()
            }
        }
    }

    private fun resolveRedirect(current: URL, location: String): URL {
        return URI.create(current.toExternalForm()).resolve(location).toURL()
    }

    private fun parseM3u(text: String, playlistUrl: String): List<Channel> {
        val result = mutableListOf<Channel>()
        var nextName: String? = null
        var nextNumber: String? = null
        var sequence = 1

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The name is whatever follows the first comma, or null if there is none or it
                    // is empty.
                    nextName = line.substringAfter(',', "").trim().takeIf { it.isNotEmpty() }
                    nextNumber = extractAttribute(line, "tvg-chno")
                }
                !line.startsWith("#") -> {
                    val url = normalizeUrl(resolveUrl(line, playlistUrl))
                    // Entries that are still not absolute after resolving are skipped without
                    // advancing `sequence`.
                    if (!url.contains("://")) return@forEach
                    val number = nextNumber?.takeIf { it.isNotBlank() } ?: sequence.toString()
                    val name = nextName?.takeIf { it.isNotBlank() } ?: ("" + number)
                    result += Channel(number, name, url)
                    sequence += 1
                    nextName = null
                    nextNumber = null
                }
                else -> {
                    // Ignore other M3U tags.
                }
            }
        }

        return result
    }

    private fun extractAttribute(extInf: String, key: String): String? {
        // Matches `key="value"` or `key=value`; group 1 holds a quoted value and group 2 an
        // unquoted one. For example, `tvg-chno=7` yields "7", while `tvg-chno=""` yields null.
        val pattern = Regex(Regex.escape(key) + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,\"]+))", RegexOption.IGNORE_CASE)
        return pattern.find(extInf)?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.trim()
    }

    private fun resolveUrl(raw: String, playlistUrl: String): String {
        val value = raw.trim()
        // Anything containing "://", including udp or rtp entries, is kept as written.
        if (value.contains("://")) return value
        // If resolving fails, the raw value is returned, and `parseM3u` then drops it because it
        // lacks "://".
        return runCatching { URI.create(playlistUrl).resolve(value).toString() }.getOrElse { value }
    }

    private fun normalizeUrl(url: String): String {
        // Turns udp://@host:port into udp://host:port.
        return if (url.startsWith("udp://@", ignoreCase = true)) "udp://" + url.substring(7) else url
    }

    /**
     * `text` has its byte order mark already stripped; `redirectCount` is the number of hops
     * followed.
     */
    private data class DownloadResult(
        val text: String,
        val sourceUrl: String,
        val effectiveUrl: String,
        val redirectCount: Int
    )

    private data class ValidatedDownload(
        val download: DownloadResult,
        val channels: List<Channel>
    )

    /**
     * `byteCount` is the UTF-8 size of the stripped text, and `firstChannel` is null only when
     * there are no channels.
     */
    data class PlaylistCheck(
        val channelCount: Int,
        val byteCount: Int,
        val firstChannel: String?,
        val sourceUrl: String,
        val effectiveUrl: String,
        val redirectCount: Int
    )
}
