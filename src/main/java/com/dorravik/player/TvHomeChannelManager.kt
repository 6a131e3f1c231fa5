/*
 * Publishes and removes one preview channel, holding one program tile, on the Android TV home
 * screen through PreviewChannelHelper. Channel and program row ids and a status text are kept in
 * the "tv_lan" SharedPreferences, so later calls reuse or delete the same rows. ensurePublished
 * creates the channel before the program, because the program needs the channel id. remove deletes
 * the program, then the channel, then clears the stored ids.
 */
package com.dorravik.player

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat

import java.io.IOException

object TvHomeChannelManager {
    private const val CHANNEL_INTERNAL_ID = "dorravik-home-channel"
    private const val PROGRAM_INTERNAL_ID = "dorravik-open-tv"

    /**
     * Preview channels need API 26 and a leanback device. Both ensurePublished and remove branch
     * on this check.
     */
    fun isSupported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.hasSystemFeature("android.software.leanback")

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
            .getBoolean("home_channel_enabled", true)

    /**
     * Returns a message for the user. Publishing can throw IOException, and a logo that cannot be
     * decoded throws IllegalStateException. Repeat calls reuse rows that still exist.
     */
    @Throws(IOException::class)
    fun ensurePublished(context: Context): String {
        if (!isSupported(context)) {
            rememberStatus(context, "не поддерживается этой прошивкой")
            return "Главный экран Google TV: функция не поддерживается этой прошивкой."
        }
        val prefs = context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        val helper = PreviewChannelHelper(context.applicationContext)
        // Reuse the stored id only while the launcher still knows the channel/program.
        val channelId = prefs.getLong("home_channel_id", -1L)
            .takeIf { it > 0L }
            ?.let { id -> runCatching { helper.getPreviewChannel(id) }.getOrNull()?.let { id } }
            ?: createChannel(context, helper).also {
                // The id is stored at once, so if creating the program then fails, the next call
                // reuses this channel.
                prefs.edit().putLong("home_channel_id", it).apply()
            }
        // Example: channel 12 is still found, but program 40 has vanished or its lookup throws. A
        // new program is then published under channel 12, and its id replaces 40.
        val programId = prefs.getLong("home_program_id", -1L)
            .takeIf { it > 0L }
            ?.let { id -> runCatching { helper.getPreviewProgram(id) }.getOrNull()?.let { id } }
            ?: createProgram(context, helper, channelId).also {
                prefs.edit().putLong("home_program_id", it).apply()
            }
        rememberStatus(context, "добавлен")
        DebugLog.write(context, "HOME-CHANNEL", "Published channel=$channelId program=$programId")
        return "Главный экран Google TV: плитка TV Lan добавлена."
    }

    /**
     * Delete failures are only logged, so the ids and the status are cleared even if the launcher
     * rows remain.
     */
    fun remove(context: Context): String {
        val prefs = context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        if (!isSupported(context)) {
            clearIds(context)
            rememberStatus(context, "выключен")
            return "Главный экран Google TV: выключено."
        }
        val helper = PreviewChannelHelper(context.applicationContext)
        val programId = prefs.getLong("home_program_id", -1L)
        val channelId = prefs.getLong("home_channel_id", -1L)
        // A missing id is read as -1, so no delete is attempted.
        if (programId > 0L) {
            runCatching { helper.deletePreviewProgram(programId) }
                .onFailure { DebugLog.exception(context, "HOME-PROGRAM-DELETE", it) }
        }
        if (channelId > 0L) {
            runCatching { helper.deletePreviewChannel(channelId) }
                .onFailure { DebugLog.exception(context, "HOME-CHANNEL-DELETE", it) }
        }
        clearIds(context)
        rememberStatus(context, "выключен")
        DebugLog.write(context, "HOME-CHANNEL", "Removed")
        return "Главный экран Google TV: плитка TV Lan удалена."
    }

    /**
     * A stored status takes precedence. Until ensurePublished or remove has stored one, the text
     * depends only on the enabled preference.
     */
    fun status(context: Context): String =
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
            .getString("home_channel_status", null)
            ?: if (enabled(context)) "ожидает создания" else "выключен"

    private fun createChannel(context: Context, helper: PreviewChannelHelper): Long {
        val openIntent = playerIntent(context)
        // decodeResource returns null if the drawable is not a decodable bitmap, which aborts
        // before anything is published.
        val logo = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.tv_lan_icon
        ) ?: throw IllegalStateException("Не удалось прочитать иконку TV Lan")
        val channel = PreviewChannel.Builder()
            .setDisplayName("TV Lan")
            .setDescription("Телевидение")
            .setInternalProviderId(CHANNEL_INTERNAL_ID)
            .setAppLinkIntent(openIntent)
            .setLogo(logo)
            .build()
        // Returns the new channel's row id, which ensurePublished saves as home_channel_id.
        return helper.publishDefaultChannel(channel)
    }

    private fun createProgram(
        context: Context,
        helper: PreviewChannelHelper,
        channelId: Long
    ): Long {
        // The program stores its launch intent as a URI string, so the same OPEN_TV intent is
        // serialized with the intent scheme.
        val intentUri = Uri.parse(
            playerIntent(context).toUri(Intent.URI_INTENT_SCHEME)
        )
        val artUri = Uri.parse(
            "android.resource://${context.packageName}/${R.drawable.tv_banner}"
        )
        val program = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
            .setTitle("TV Lan")
            .setDescription("Смотреть телевидение")
            .setPosterArtUri(artUri)
            .setIntentUri(intentUri)
            .setInternalProviderId(PROGRAM_INTERNAL_ID)
            .setWeight(100)
            .build()
        return helper.publishPreviewProgram(program)
    }

    /**
     * CLEAR_TOP together with NEW_TASK reuses an existing MainActivity instead of stacking a new
     * one when the tile is launched.
     */
    private fun playerIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .setAction("com.dorravik.player.action.OPEN_TV")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /**
     * Only the ids are removed. The status key stays for rememberStatus to overwrite.
     */
    private fun clearIds(context: Context) {
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE).edit()
            .remove("home_channel_id")
            .remove("home_program_id")
            .apply()
    }

    private fun rememberStatus(context: Context, value: String) {
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE).edit()
            .putString("home_channel_status", value)
            .apply()
    }
}
