/*
 * Caches successful logins in private shared preferences so that a known account can still sign in
 * offline. put stores a password verifier, never the password itself. inspect and check find the
 * entry for a login, reject it when it is past the age limit, and then verify the password. Every
 * method reads or rewrites one JSON array under a single key, so each change reloads the whole
 * list first.
 */
package fr.alvoro.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class OfflineLogins(private val prefs: SharedPreferences) {

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("haa-offline", Context.MODE_PRIVATE),
    )

    /** Mémorise (ou met à jour) une connexion réussie, avec son vérifieur de mot de passe. */
    fun put(login: String, password: String, account: Account, now: Long = System.currentTimeMillis()) {
        // Removing the old entry first keeps at most one entry per login, ignoring case. The
        // refreshed entry goes at the end of the list.
        val entries = load().filterNot { it.login.equals(login, ignoreCase = true) } +
            CachedLogin(login, PasswordVerifier.create(password), account, now)
        save(entries)
    }

    /**
     * Statut du contrôle hors-ligne, pour expliquer le motif du refus :
     *  - [CacheCheck.Allowed] : session autorisée ;
     *  - [CacheCheck.Expired] : connexion plus ancienne que [maxAgeDays] jours ;
     *  - [CacheCheck.WrongPassword] / [CacheCheck.Unknown] : mauvais mot de passe, ou compte
     *    jamais connecté sur cet appareil.
     */
    fun inspect(login: String, password: String, maxAgeDays: Int, now: Long = System.currentTimeMillis()): CacheCheck {
        val entry = load().firstOrNull { it.login.equals(login, ignoreCase = true) }
            ?: return CacheCheck.Unknown
        // The age check runs before the password check, so an old entry reports Expired even when
        // the password is wrong. Example: with maxAgeDays 30, savedAt may be at most 2,592,000,000
        // ms before now.
        if (now - entry.savedAt > maxAgeDays * DAY_MS) return CacheCheck.Expired
        return if (PasswordVerifier.verify(password, entry.verifier)) {
            CacheCheck.Allowed(entry.account)
        } else {
            CacheCheck.WrongPassword
        }
    }

    /** Compte mémorisé si le contrôle hors-ligne l'autorise, sinon null. */
    fun check(login: String, password: String, maxAgeDays: Int, now: Long = System.currentTimeMillis()): Account? =
        (inspect(login, password, maxAgeDays, now) as? CacheCheck.Allowed)?.account

    /** Retire les connexions plus anciennes que [maxAgeDays] jours. */
    fun purge(maxAgeDays: Int, now: Long = System.currentTimeMillis()) {
        // An entry exactly at the limit is kept, which matches inspect: it only expires entries
        // that are strictly older.
        save(load().filter { now - it.savedAt <= maxAgeDays * DAY_MS })
    }

    /** Efface toutes les connexions mémorisées. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun load(): List<CachedLogin> {
        // If the stored text cannot be parsed, it is treated as an empty list instead of failing.
        val array = try {
            JSONArray(prefs.getString(KEY, "[]"))
        } catch (e: Throwable) {
            JSONArray()
        }
        return (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            CachedLogin(
                login = obj.getString("login"),
                verifier = obj.getString("verifier"),
                account = Account.fromJson(obj.getJSONObject("account")),
                savedAt = obj.getLong("savedAt"),
            )
        }
    }

    private fun save(entries: List<CachedLogin>) {
        val array = JSONArray()
        entries.forEach {
            array.put(
                JSONObject()
                    .put("login", it.login)
                    .put("verifier", it.verifier)
                    .put("account", it.account.toJson())
                    .put("savedAt", it.savedAt),
            )
        }
        // apply writes to disk in the background, but later reads from these preferences see the
        // new value immediately.
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val DAY_MS = 86_400_000L
        const val KEY = "logins"
    }
}
