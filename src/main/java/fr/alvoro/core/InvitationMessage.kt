/*
 * Builds the text a household sends to a caregiver, with the invitation code and its expiry
 * written as a French date.
 */
package fr.alvoro.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Message à transmettre à l'aidant avec son code d'invitation.
 */
object InvitationMessage {

    fun build(code: String, expiresAt: Long, householdName: String? = null): String {
        // expiresAt is in epoch milliseconds. No time zone is set on the formatter, so the JVM
        // default zone applies.
        val until = SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE).format(Date(expiresAt))
        // A null or blank name drops the « … » part, which gives "Ton code d'invitation HAA :
        // CODE".
        val about = householdName?.takeIf { it.isNotBlank() }?.let { " pour « $it »" }.orEmpty()
        return "Ton code d'invitation HAA$about : $code\n" +
            "Ouvre l'application HAA, choisis « Appareil d'un aidant » puis « J'ai un code d'invitation » et saisis-le.\n" +
            "Il ne sert qu'une fois et reste valable jusqu'au $until."
    }
}
