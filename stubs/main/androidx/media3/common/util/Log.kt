// Stand-in for androidx.media3 (not served by any registry here): the logging switches and the
// opt-in marker that the app calls.
package androidx.media3.common.util

object Log {
    const val LOG_LEVEL_ALL = 0
    const val LOG_LEVEL_OFF = Int.MAX_VALUE

    @Volatile
    private var level = LOG_LEVEL_ALL

    @Volatile
    private var stackTraces = true

    /**
     * Only stored: nothing here logs, whereas media3 filters its own logging by this level.
     */
    fun setLogLevel(level: Int) {
        this.level = level
    }

    fun setLogStackTraces(enabled: Boolean) {
        stackTraces = enabled
    }
}

annotation class UnstableApi
