/*
 * Carries a failed call's HTTP status and optional JSON body. The derived properties re-read the
 * body on each access and treat absent or empty fields as null. A 409 box-unreachable answer is
 * not unreachable, since 409 is below 500 and not 0.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * An API error, carrying the status code and the optional JSON error body.
 *
 * [body] keeps the raw JSON in case a field we don't model yet matters.
 */
class ApiException(
    /** HTTP status; `0` counts as unreachable. */
    val code: Int,
    message: String,
    val body: JSONObject? = null,
) : Exception(message) {
    /** The body's non-empty `error` field, if any. */
    val errorCode: String? get() = body?.optString("error").takeUnless { it.isNullOrEmpty() }

    /** The body's non-empty `reason` field, if any. */
    val reason: String? get() = body?.optString("reason").takeUnless { it.isNullOrEmpty() }

    /** True for a `0` code or any 5xx status. */
    val unreachable: Boolean get() = code == 0 || code >= 500

    /** True on a 409 whose `reason` is [BOX_UNREACHABLE]. */
    val boxUnreachable: Boolean get() = code == 409 && reason == BOX_UNREACHABLE

    /**
     * A 409 whose reason is anything other than this constant leaves boxUnreachable false.
     */
    companion object {
        /** The `reason` marking a 409 as a box that could not be reached. */
        const val BOX_UNREACHABLE: String = "box_unreachable"
    }
}
