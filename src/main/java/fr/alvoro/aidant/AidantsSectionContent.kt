/*
 * Builds one aidant's card as a composable lambda with a ColumnScope receiver, which the caller
 * runs inside its own column. It shows the account's identity and rights, using the shared
 * profiles map. For non-principal aidants it adds four buttons: three only store an AidantDialog
 * in the shared dialog state, and the fourth passes aidantAction to aidantsAct with the scope,
 * session, info, error and reload states.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.alvoro.core.AidantAccount
import kotlinx.coroutines.CoroutineScope

/** Carte d'un aidant : identité, rôle et, hors aidant principal, les actions sur le compte. */
internal fun AidantsSectionContent(
    aidant: AidantAccount,
    isPrincipal: Boolean,
    profiles: MutableState<Map<String, Set<String>>>,
    dialog: MutableState<AidantDialog?>,
    scope: CoroutineScope,
    session: AidantSession,
    info: MutableState<String?>,
    error: MutableState<String?>,
    reload: MutableIntState,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${aidant.displayName} · ${aidant.login}", fontWeight = FontWeight.Bold)
        // Reading profiles.value here makes the card recompose when the profiles map changes. For
        // a disabled non-principal account the second if-expression is appended, giving "Aidant ·
        // <label> · désactivé".
        Text(
            if (isPrincipal) {
                "Aidant principal · tous les droits"
            } else {
                "Aidant · ${profileLabel(aidant.rights, profiles.value)}" +
                    if (aidant.disabled) " · désactivé" else ""
            },
            fontSize = 13.sp,
        )
        // L'aidant principal garde tous ses droits : aucune action proposée.
        if (!isPrincipal) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on aidant, so the card keeps the same lambda until the account object
                // changes. The dialog state is only written, not read, so it is not a key.
                val rightsOnClick = remember(aidant) { { dialog.value = AidantDialog.Rights(aidant) } }
                OutlinedButton(rightsOnClick) { Text("Droits") }
                val passwordOnClick = remember(aidant) { { dialog.value = AidantDialog.Password(aidant) } }
                OutlinedButton(passwordOnClick) { Text("Mot de passe") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val actionOnClick = remember(scope, session, aidant) {
                    {
                        // The action is the trailing lambda, and it runs on the same aidant
                        // captured by this remember.
                        aidantsAct(
                            scope,
                            session,
                            info,
                            error,
                            reload,
                            null,
                        ) { aidantAction(aidant) }
                    }
                }
                // The label comes from aidantActionLabel(aidant), so it follows the account that
                // this click acts on.
                OutlinedButton(actionOnClick) { aidantActionLabel(aidant) }
                val deleteOnClick = remember(aidant) { { dialog.value = AidantDialog.Delete(aidant) } }
                OutlinedButton(deleteOnClick) { Text("Supprimer") }
            }
        }
    }
}
