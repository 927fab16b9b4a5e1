/*
 * Models the signed-in account as an immutable value and round-trips it through org.json objects.
 * toJson writes every field, and fromJson reads them back, with defaults for the optional keys and
 * an empty householdId string read back as null.
 */
package fr.alvoro.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in account.
 *
 * `rights` is read as-is; [has] checks it, with the principal role holding every right.
 *
 * `fromJson`/`toJson` convert the account, including the `mustChangePassword` flag,
 * to and from JSON.
 */
data class Account(
    val id: String,
    val login: String,
    val displayName: String,
    val role: String,
    val householdId: String?,
    val rights: Set<String>,
    val mustChangePassword: Boolean,
    /** Whether a TOTP 2FA is enabled on the account. */
    val totpEnabled: Boolean = false,
) {
    /** Principal has every right; everyone else needs the explicit flag. */
    fun has(right: String): Boolean = role == "principal" || right in rights

    /**
     * A null householdId is written as JSONObject.NULL rather than null, because org.json's put
     * with null removes the key instead of storing it.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("login", login)
            .put("displayName", displayName)
            .put("role", role)
            .put("householdId", householdId ?: JSONObject.NULL)
            .put("rights", JSONArray(rights.toList()))
            .put("mustChangePassword", mustChangePassword)
            .put("totpEnabled", totpEnabled)

    companion object {
        fun fromJson(json: JSONObject): Account {
            // If rights is missing or is not an array, the account gets an empty set, and
            // duplicate entries collapse once toSet runs.
            val rights = json.optJSONArray("rights")
            // id, login and role are required, so getString throws JSONException when any is
            // absent. displayName falls back to login. The isNull check stops an explicit JSON
            // null from being taken as a household id.
            return Account(
                id = json.getString("id"),
                login = json.getString("login"),
                displayName = json.optString("displayName", json.getString("login")),
                role = json.getString("role"),
                householdId =
                    json.optString("householdId", "").takeIf { it.isNotEmpty() && !json.isNull("householdId") },
                rights = if (rights == null) emptySet() else (0 until rights.length()).map { rights.getString(it) }.toSet(),
                mustChangePassword = json.optBoolean("mustChangePassword", false),
                totpEnabled = json.optBoolean("totpEnabled", false),
            )
        }
    }
}
