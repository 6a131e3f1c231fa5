/*
 * Keeps a diagnostic text log in the app's private files, with one timestamped, tagged line per
 * entry. Writes and reads share one lock, so a read never sees a half-appended line.
 */
package com.dorravik.player

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLog {
    private const val FILE_NAME = "debug.log"

    // Guards the file and the date format, which is not thread-safe.
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Appends one timestamped line. A failed write is dropped, so logging never breaks a caller.
     */
    fun write(context: Context, tag: String, message: String) {
        synchronized(lock) {
            runCatching {
                File(context.filesDir, FILE_NAME)
                    .appendText("${timeFormat.format(Date())} [$tag] $message\n", Charsets.UTF_8)
            }
        }
    }

    /**
     * The whole stack trace becomes a single entry, and only its first line carries the timestamp
     * and tag.
     */
    fun exception(context: Context, tag: String, throwable: Throwable) {
        write(context, tag, throwable.stackTraceToString().trimEnd())
    }

    fun read(context: Context): String = synchronized(lock) {
        val file = File(context.filesDir, FILE_NAME)
        // Returns empty text when nothing has been logged yet.
        if (file.isFile) file.readText(Charsets.UTF_8) else ""
    }
}
