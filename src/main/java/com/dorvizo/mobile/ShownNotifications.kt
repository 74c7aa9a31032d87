/*
 * Keeps a capped, comma-joined list of ids in private SharedPreferences, so callers can check
 * whether an id was already alerted and record new ones.
 */
package com.dorvizo.mobile

import android.content.Context

/** Persistent list of notification ids we've shown, so a relaunch / repeated
 *  background sync doesn't re-alert the same message. */
object ShownNotifications {
    private const val PREFS = "shown_notifications"
    private const val KEY = "ids"
    private const val LIMIT = 100

    private fun load(context: Context): List<String> {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        return stored.split(",").filter { it.isNotBlank() }
    }

    fun contains(context: Context, id: String): Boolean = load(context).contains(id)

    fun remember(context: Context, id: String) {
        // Blank or comma-containing ids would break the comma split on load, so they are not
        // stored.
        if (id.isBlank() || id.contains(",")) return
        // Re-adding an id moves it to the end, and only the newest 100 ids are kept.
        val updated = (load(context).filter { it != id } + id).takeLast(LIMIT)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, updated.joinToString(",")).apply()
    }
}
