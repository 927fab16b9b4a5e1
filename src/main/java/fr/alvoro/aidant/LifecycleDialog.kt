/*
 * Lists which confirmation dialog can be open: confirming a closure, cancelling a closure, or
 * naming a given aidant as the new principal. LifecycleDialogHost draws the open one: the
 * principal's password confirms it on the server, and a refusal stays inside the dialog.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.alvoro.core.AidantAccount
import fr.alvoro.core.HaaSpacing
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

internal sealed interface LifecycleDialog {
    /** Confirmer la fermeture. */
    data object Close : LifecycleDialog

    /** Annuler la fermeture. */
    data object CancelClosing : LifecycleDialog

    /** Un aidant devient le nouveau principal. */
    data class NewPrincipal(val aidant: AidantAccount) : LifecycleDialog
}

/** Date d'une fermeture prévue, en toutes lettres. */
internal fun closingDateText(millis: Long): String = DateFormat.getDateInstance(DateFormat.LONG).format(Date(millis))

/**
 * Le dialogue [dialog], confirmé par le mot de passe de l'aidant principal ; [onDone] reçoit la
 * phrase à afficher une fois le serveur d'accord.
 */
@Composable
internal fun LifecycleDialogHost(
    dialog: LifecycleDialog,
    session: AidantSession,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var password by remember(dialog) { mutableStateOf("") }
    var disableFormer by remember(dialog) { mutableStateOf(false) }
    var error by remember(dialog) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (dialog) {
                    LifecycleDialog.Close -> "Fermer la maison ?"
                    LifecycleDialog.CancelClosing -> "Annuler la fermeture ?"
                    is LifecycleDialog.NewPrincipal -> "${dialog.aidant.displayName} devient l'aidant principal ?"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                Text(
                    when (dialog) {
                        LifecycleDialog.Close ->
                            "La maison, ses comptes et ses données seront supprimés à la date prévue. " +
                                "Tu peux annuler d'ici là."
                        LifecycleDialog.CancelClosing -> "La maison reste ouverte, rien ne sera supprimé."
                        is LifecycleDialog.NewPrincipal ->
                            "Il aura tous les droits ; ton compte devient celui d'un aidant."
                    },
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Ton mot de passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (dialog is LifecycleDialog.NewPrincipal) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = disableFormer, onCheckedChange = { disableFormer = it })
                        Text("Désactiver ensuite mon compte")
                    }
                }
                error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val api = session.serverApi()
                            val done = when (dialog) {
                                LifecycleDialog.Close ->
                                    "Fermeture prévue le ${closingDateText(api.closeHousehold(password).scheduledAt)}."
                                LifecycleDialog.CancelClosing -> {
                                    api.cancelClosure(password)
                                    "Fermeture annulée."
                                }
                                is LifecycleDialog.NewPrincipal -> {
                                    api.changePrincipal(dialog.aidant.id, password, disableFormer)
                                    "${dialog.aidant.displayName} est maintenant l'aidant principal."
                                }
                            }
                            session.refresh()
                            onDone(done)
                        } catch (e: Exception) {
                            error = replaceErrorText(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = password.isNotEmpty() && !busy,
            ) { Text("Confirmer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
