/*
 * Keeps the ids of hidden alerts in shared preferences, under one key per account. add reads the
 * current set, appends the id and writes the whole set back.
 */
package fr.alvoro.aidant

import android.content.Context
import android.content.SharedPreferences

/**
 * Mémoire locale des alertes masquées, PAR COMPTE : deux aidants sur la même tablette ne
 * partagent pas les masquages.
 */
internal class HiddenAlerts(context: Context, accountId: String) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "haa_alertes_masquees", Context.MODE_PRIVATE,
    )
    private val key = "masquees-$accountId"

    /**
     * When nothing is stored yet, this returns an empty set.
     */
    fun load(): Set<String> = prefs.getStringSet(key, emptySet()).orEmpty().toSet()

    fun add(id: String): Set<String> {
        // Adding an id that is already present leaves the set unchanged but still rewrites it.
        // apply saves in the background.
        val updated = load() + id
        prefs.edit().putStringSet(key, updated).apply()
        return updated
    }
}
