/*
 * Lists which confirmation dialog can be open: confirming a closure, cancelling a closure, or
 * naming a given aidant as the new principal.
 */
package fr.alvoro.aidant

import fr.alvoro.core.AidantAccount

private sealed interface LifecycleDialog {
    /** Confirmer la fermeture. */
    data object Close : LifecycleDialog

    /** Annuler la fermeture. */
    data object CancelClosing : LifecycleDialog

    /** Un aidant devient le nouveau principal. */
    data class NewPrincipal(val aidant: AidantAccount) : LifecycleDialog
}
