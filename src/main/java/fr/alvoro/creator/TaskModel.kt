/*
 * Holds the placeholder draft title and JSON helpers where a missing key or JSON null gives null,
 * and a null array gives an empty set.
 */
package fr.alvoro.creator

import org.json.JSONArray
import org.json.JSONObject

const val DRAFT_TITLE = "À compléter"

fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

fun JSONObject.objectOrNull(key: String): JSONObject? =
    if (isNull(key)) null else optJSONObject(key)

internal fun JSONArray?.toIntSet(): Set<Int> =
    if (this == null) emptySet() else List(length()) { getInt(it) }.toSet()
