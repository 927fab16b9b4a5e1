/*
 * Holds an operator's connected session and converts it to and from JSON, both for storage and
 * from a login response. toJson and fromJson mirror each other: the account is nested under
 * "account", and a missing refresh token is written as JSON null and read back as null. fromLogin
 * reads the same token fields, but takes the account from "user" and the source from the caller.
 */
package fr.alvoro.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Session opérateur connectée :
 *   { token, expiresAt, account, source, refreshToken }.
 *
 * [isValid] refuse un jeton vide ou expirant dans moins d'une minute.
 */
data class UserSession(
    val token: String,
    val expiresAt: Long,
    val account: Account,
    val source: String,
    val refreshToken: String? = null,
) {
    /** Valide avec une marge d'une minute : évite l'usage d'un jeton à l'expiration. */
    fun isValid(now: Long = System.currentTimeMillis()): Boolean =
        token.isNotBlank() && expiresAt > now + EXPIRY_MARGIN_MS

    /**
     * A null refresh token is written as JSONObject.NULL, so the key is always present; fromJson's
     * isNull check turns it back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("token", token)
        .put("expiresAt", expiresAt)
        .put("account", account.toJson())
        .put("source", source)
        .put("refreshToken", refreshToken ?: JSONObject.NULL)

    companion object {
        // With now = 1_000_000, a session with expiresAt = 1_060_000 is already invalid; only
        // values above 1_060_000 pass isValid.
        private const val EXPIRY_MARGIN_MS = 60_000L

        // Missing token, expiresAt or account throws JSONException; a missing source becomes
        // "server", and an empty, absent or JSON-null refresh token becomes null.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): UserSession = UserSession(
            token = json.getString("token"),
            expiresAt = json.getLong("expiresAt"),
            account = Account.fromJson(json.getJSONObject("account")),
            source = json.optString("source", "server"),
            refreshToken = json.optString("refreshToken", "").ifEmpty { null }
                ?.takeUnless { json.isNull("refreshToken") },
        )

        /** Réponse de connexion (compte sous `user`) → session fraîche. */
        @Throws(JSONException::class)
        fun fromLogin(json: JSONObject, source: String): UserSession = UserSession(
            token = json.getString("token"),
            expiresAt = json.getLong("expiresAt"),
            account = Account.fromJson(json.getJSONObject("user")),
            source = source,
            refreshToken = json.optString("refreshToken", "").ifEmpty { null }
                ?.takeUnless { json.isNull("refreshToken") },
        )
    }
}
