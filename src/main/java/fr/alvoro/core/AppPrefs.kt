/*
 * Stores the device's settings in a private SharedPreferences file named "haa", and every property
 * reads or writes its own key on each access, with nothing kept in memory. Role, theme, palette,
 * server and box URLs and the last login are stored as plain strings. The session and the pairing
 * are turned into JSON and sealed with SecretBox before they are written. Stored strings are
 * turned back into values through AppRole.from, HaaThemeMode.of and HaaPalette.of, and setting a
 * nullable property to null removes its key.
 */
package fr.alvoro.core

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

/** Préférences locales : rôle, apparence, serveur, boîtier ; session et pairing y sont chiffrés. */
class AppPrefs(context: Context) : SessionStore, PairingStore {

    /**
     * applicationContext keeps these preferences from holding on to an Activity that was passed in
     * as the context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("haa", Context.MODE_PRIVATE)

    /** Rôle de l'appareil, null tant qu'aucun n'est choisi. */
    var role: AppRole?
        get() = AppRole.from(prefs.getString("role", null))
        set(value) = prefs.edit { if (value == null) remove("role") else putString("role", value.key) }

    /** Apparence choisie par l'aidant. */
    var themeMode: HaaThemeMode
        get() = HaaThemeMode.of(prefs.getString("themeMode", null))
        set(value) = prefs.edit { putString("themeMode", value.key) }

    var palette: HaaPalette
        get() = HaaPalette.of(prefs.getString("palette", null))
        set(value) = prefs.edit { putString("palette", value.key) }

    /**
     * A missing or empty "server" entry yields ServerDefaults.url, so writing an empty string
     * brings back the default.
     */
    override var serverUrl: String
        get() = prefs.getString("server", "").orEmpty().ifEmpty { ServerDefaults.url }
        set(value) = prefs.edit { putString("server", value) }

    /**
     * Unlike serverUrl, this has no fallback and returns an empty string when nothing is stored.
     */
    var boxUrl: String
        get() = prefs.getString("box", "").orEmpty()
        set(value) = prefs.edit { putString("box", value) }

    /** Dernier identifiant saisi, gardé en clair. Ce n'est pas un secret. */
    var lastLogin: String
        get() = prefs.getString("lastLogin", "").orEmpty()
        set(value) = prefs.edit { putString("lastLogin", value) }

    /**
     * A stored value that does not parse as a UserSession, or that fails the validity filter,
     * reads as null, but the getter leaves the stored entry in place.
     */
    override var session: UserSession?
        get() = prefs.getString("session", null)
            ?.let(SecretBox::decrypt)
            ?.let { runCatching { UserSession.fromJson(JSONObject(it)) }.getOrNull() }
            // Une session expirée reste gardée si elle a un jeton de rafraîchissement.
            ?.takeIf { it.isValid() || it.refreshToken != null }
        set(value) = prefs.edit {
            // Null removes the key instead of storing anything, which is how a session is cleared.
            val sealed = value?.let { SecretBox.encrypt(it.toJson().toString()) }
            if (sealed == null) remove("session") else putString("session", sealed)
        }

    /**
     * Unlike session, a pairing that decodes is returned without any validity check.
     */
    override var pairing: StoredPairing?
        get() = prefs.getString("pairing", null)
            ?.let(SecretBox::decrypt)
            ?.let { runCatching { StoredPairing.fromJson(JSONObject(it)) }.getOrNull() }
        set(value) = prefs.edit {
            val sealed = value?.let { SecretBox.encrypt(it.toJson().toString()) }
            if (sealed == null) remove("pairing") else putString("pairing", sealed)
        }

    /** Un gestionnaire de session adossé à ces préférences, neuf à chaque appel. */
    val sessions: SessionManager
        get() = SessionManager(this)
}
