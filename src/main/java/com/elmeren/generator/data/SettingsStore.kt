/*
 * Keeps user settings in one private SharedPreferences file, with one getter and setter per
 * setting and a fixed default for keys that are absent. Writes use apply, so later reads in the
 * process see the new value at once while the disk write runs in the background. The call audio
 * choice is stored as a string reference; the index methods convert to and from that form and fall
 * back to an older integer key.
 */
package com.elmeren.generator.data

import android.content.Context

object SettingsStore {
    private const val PREFS = "call_record_generator_settings"
    private const val KEY_ADD_TO_CONTACTS = "add_to_contacts"
    private const val KEY_FEEDBACK_GALLERY_EXPLAINED = "feedback_gallery_explained"
    /**
     * This older key is only read as a fallback by getSelectedCallAudioRef, and nothing here
     * writes it.
     */
    private const val KEY_CALL_AUDIO_INDEX = "call_audio_index"
    private const val KEY_CALL_AUDIO_REF = "call_audio_ref"
    private const val KEY_CALL_UI_STYLE = "call_ui_style"
    private const val KEY_CALL_UI_RES = "call_ui_res"

    fun isAddToContactsEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ADD_TO_CONTACTS, true)
    }

    fun setAddToContactsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ADD_TO_CONTACTS, enabled)
            .apply()
    }

    /**
     * Defaults to false. markFeedbackGalleryExplanationSeen only sets it to true and nothing here
     * clears it, so once marked it stays seen.
     */
    internal fun hasSeenFeedbackGalleryExplanation(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FEEDBACK_GALLERY_EXPLAINED, false)
    }

    internal fun markFeedbackGalleryExplanationSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FEEDBACK_GALLERY_EXPLAINED, true)
            .apply()
    }

    internal fun getCallUiStyle(context: Context): CallUiStyle {
        return CallUiStyle.fromId(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CALL_UI_STYLE, null)
        )
    }

    internal fun setCallUiStyle(context: Context, style: CallUiStyle) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CALL_UI_STYLE, style.id)
            .apply()
    }

    /**
     * Falls back to 2340x1080 when the key is absent, and the elvis covers getString's nullable
     * return.
     */
    fun getCallUiResolution(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CALL_UI_RES, "2340x1080") ?: "2340x1080"
    }

    fun setCallUiResolution(context: Context, res: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CALL_UI_RES, res)
            .apply()
    }

    fun getSelectedCallAudioIndex(context: Context): Int {
        // Only raw:1 and raw:2 map to nonzero indexes, so raw:0, any other reference form and any
        // unknown text all read as 0.
        return when (getSelectedCallAudioRef(context)) {
            "raw:1" -> 1
            "raw:2" -> 2
            else -> 0
        }
    }

    fun setSelectedCallAudioIndex(context: Context, index: Int) {
        // Clamps the index, so 5 becomes raw:2 and -1 becomes raw:0. It writes the reference key,
        // not the legacy index key.
        setSelectedCallAudioRef(context, "raw:${index.coerceIn(0, 2)}")
    }

    fun getSelectedCallAudioRef(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedRef = prefs.getString(KEY_CALL_AUDIO_REF, null)
        if (!storedRef.isNullOrBlank()) return storedRef

        // Fall back to the older index-based setting
        val legacyIndex = prefs.getInt(KEY_CALL_AUDIO_INDEX, 0).coerceIn(0, 2)
        return "raw:$legacyIndex"
    }

    fun setSelectedCallAudioRef(context: Context, ref: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CALL_AUDIO_REF, ref)
            .apply()
    }
}
