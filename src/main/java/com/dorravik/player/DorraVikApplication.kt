/*
 * Application startup turns off Media3 logging, schedules playlist updates, and installs a crash
 * handler that records any uncaught exception to DebugLog and then passes it to the previously
 * installed handler, if one exists.
 */
package com.dorravik.player

import android.app.Application

import androidx.media3.common.util.Log

class DorraVikApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        Log.setLogStackTraces(false)
        PlaylistUpdateScheduler.ensureScheduled(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            DebugLog.write(this, "FATAL", "Uncaught exception on ${thread.name}")
            DebugLog.exception(this, "FATAL", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
