/*
 * Names a recorded file for upload. The name is either the label plus the current day/month and
 * time, or the user's own text, cleaned and given the file's extension.
 */
package fr.alvoro.creator

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fichier enregistré, en attente de nommage avant envoi. */
internal data class Recorded(val mime: String, val file: File, val label: String) {
    fun defaultName(): String {
        val fmt = SimpleDateFormat("dd/MM 'à' HH:mm", Locale.FRANCE)
        return "$label du ${fmt.format(Date())}"
    }

    /**
     * Nom d'upload final : saisie épurée des caractères interdits dans un nom de fichier,
     * suffixée de l'extension d'origine si elle n'y est pas déjà.
     */
    fun uploadName(chosen: String): String {
        val ext = file.name.substringAfterLast('.', "")
        val clean = chosen.replace(Regex("[\\\\/:*?\"<>|]"), "-").trim()
        return when {
            // For file "a.m4a", the input "x/y" becomes "x-y.m4a", while "x.M4A" is kept as it is
            // because the match ignores case.
            ext.isEmpty() || clean.endsWith(".$ext", ignoreCase = true) -> clean
            else -> "$clean.$ext"
        }
    }
}
