/*
 * Supplies the playlist URLs that downloads try in list order, and a JVM property can replace the
 * built-in pair without a rebuild. For example, " a, ,b" yields [a, b], while " , " keeps the
 * defaults.
 */
package com.dorravik.player

object AppConfig {
    // LAN placeholders, primary first. No run calls them: the start and the tests set the JVM
    // property dorravik.playlist.sources instead.
    private val DEFAULT_PLAYLIST_SOURCES = listOf(
        "http://iptv.lan/tv.m3u",
        "http://iptv-backup.lan/tv.m3u"
    )

    /**
     * The comma-separated system property dorravik.playlist.sources, read on every access,
     * replaces the defaults when it names at least one URL.
     */
    val PLAYLIST_SOURCES: List<String>
        get() = System.getProperty("dorravik.playlist.sources")
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_PLAYLIST_SOURCES
}
