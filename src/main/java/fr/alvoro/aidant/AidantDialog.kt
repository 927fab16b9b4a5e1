/*
 * Names which dialog is open over the aidant list: adding one, or a password, delete or rights
 * action for an account.
 */
package fr.alvoro.aidant

import fr.alvoro.core.AidantAccount

internal sealed interface AidantDialog {
    data object Add : AidantDialog
    data class Password(val aidant: AidantAccount) : AidantDialog
    data class Delete(val aidant: AidantAccount) : AidantDialog
    data class Rights(val aidant: AidantAccount) : AidantDialog
}
