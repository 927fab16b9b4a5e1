/*
 * Builds the unsent-task store over a file in the app's private files directory, with SecretBox
 * encrypting what is written and decrypting what is read. Each entry point opens a fresh store,
 * and because the store rereads the file on every call, those instances share only the file.
 */
package fr.alvoro.creator

import android.content.Context

import fr.alvoro.core.SecretBox

import java.io.File

/** The app's single door to the unsent buffer, kept in an encrypted file. */
object UnsentVault {
    private const val FILE_NAME = "unsent-tasks.enc"

    fun open(context: Context): UnsentTasks = UnsentTasks(
        EncryptedFileUnsentStorage(
            File(context.filesDir, FILE_NAME),
            SecretBox::encrypt,
            SecretBox::decrypt,
        ),
    )

    /**
     * The keeper of a creation form, or null when it must not keep (either
     * identifier missing or blank).
     */
    fun keeper(context: Context, boxId: String?, aidantId: String?): UnsentKeeper? =
        if (boxId.isNullOrBlank() || aidantId.isNullOrBlank()) null
        else UnsentKeeper(open(context), boxId, aidantId)

    /** Forget every held task of one aidant. */
    fun clearAidant(context: Context, aidantId: String) =
        open(context).clearAidant(aidantId)

    /** Forget every held task of one box. */
    fun clearBox(context: Context, boxId: String) =
        open(context).clearBox(boxId)
}
