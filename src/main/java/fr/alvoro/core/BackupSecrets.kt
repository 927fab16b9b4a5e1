/*
 * Keeps one backup password per account in a separate private preferences file, sealed with
 * SecretBox under a key built from the account id.
 */
package fr.alvoro.core

import android.content.Context
import androidx.core.content.edit

/**
 * Mot de passe de chiffrement des sauvegardes, gardé chiffré dans des
 * préférences à part des autres.
 */
class BackupSecrets(context: Context, accountId: String) {

    private val prefs = context.applicationContext
        .getSharedPreferences("haa_sauvegarde", Context.MODE_PRIVATE)

    // Une clé par compte.
    private val passwordKey = "mot-de-passe-$accountId"

    /** Le mot de passe de ce compte, ou null s'il n'est pas enregistré ; une valeur vide l'efface. */
    var password: String?
        get() = prefs.getString(passwordKey, null)?.let(SecretBox::decrypt)
        set(value) = prefs.edit {
            // An empty string is treated like null, so both remove the key instead of storing an
            // encrypted empty value.
            val sealed = value?.takeIf(String::isNotEmpty)?.let(SecretBox::encrypt)
            if (sealed == null) remove(passwordKey) else putString(passwordKey, sealed)
        }
}
