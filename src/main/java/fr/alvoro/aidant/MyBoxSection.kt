/*
 * The "Mon boîtier" section of the settings: the box's state, accepting a reset, changing its
 * Wi-Fi (the installer screen of this app, opened with MainActivity's extra), replacing it or
 * restoring a backup (ReplaceBoxFlow, which replaces the page while it runs), releasing it, and the
 * household's closing and change of principal (LifecycleDialog). Everything here asks for the
 * principal's password.
 */
package fr.alvoro.aidant

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.AidantAccount
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HouseholdClosing
import fr.alvoro.creator.HaaCard
import fr.alvoro.installer.MainActivity

/** Les deux actions sur le boîtier confirmées par mot de passe. */
private enum class BoxAsk { RELEASE, ACCEPT_RESET }

@Composable
fun MyBoxSection(session: AidantSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val box by session.box.collectAsStateWithLifecycle()
    // INTRO runs the whole replacement, RESTORE only the restoring screen.
    var flow by rememberSaveable { mutableStateOf<ReplaceStep?>(null) }
    var ask by remember { mutableStateOf<BoxAsk?>(null) }
    var lifecycle by remember { mutableStateOf<LifecycleDialog?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var closing by remember { mutableStateOf<HouseholdClosing?>(null) }
    var others by remember { mutableStateOf<List<AidantAccount>>(emptyList()) }
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(reload) {
        try {
            val api = session.serverApi()
            closing = api.householdClosing()
            others = api.aidantAccounts().filter { it.role != "principal" && !it.disabled }
        } catch (e: Exception) {
            error = replaceErrorText(e)
        }
    }

    flow?.let { start ->
        ReplaceBoxFlow(session, start) {
            flow = null
            reload++
        }
        return
    }

    SectionPage("📦 Mon boîtier", onBack) {
        HaaCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                Text("Boîtier ${box.labelId ?: "—"}", style = MaterialTheme.typography.titleMedium)
                Text(
                    when (box.state) {
                        null -> "Aucun boîtier rattaché à la maison."
                        "online" -> "🟢 En ligne"
                        "offline" -> "🔴 Hors ligne" +
                            (box.lastSeenAt?.let { " depuis le ${closingDateText(it)}" } ?: "")
                        "quarantine" -> "⚠ Le boîtier a été remis à zéro : accepte-le pour qu'il reprenne."
                        else -> box.state.orEmpty()
                    },
                )
            }
        }
        error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        if (box.state == "quarantine") {
            Button(onClick = { ask = BoxAsk.ACCEPT_RESET }, modifier = Modifier.fillMaxWidth()) {
                Text("Accepter la remise à zéro")
            }
        }
        val labelId = box.labelId
        if (session.canChangeBoxWifi && labelId != null) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .putExtra(MainActivity.EXTRA_WIFI_CHANGE_LABEL, labelId),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Changer le Wi-Fi du boîtier") }
        }
        OutlinedButton(onClick = { flow = ReplaceStep.INTRO }, modifier = Modifier.fillMaxWidth()) {
            Text("Remplacer le boîtier")
        }
        OutlinedButton(onClick = { flow = ReplaceStep.RESTORE }, modifier = Modifier.fillMaxWidth()) {
            Text("Restaurer une sauvegarde")
        }
        if (box.state != null) {
            OutlinedButton(onClick = { ask = BoxAsk.RELEASE }, modifier = Modifier.fillMaxWidth()) {
                Text("Libérer le boîtier")
            }
        }

        Text("La maison", style = MaterialTheme.typography.titleMedium)
        val planned = closing
        if (planned != null) {
            Text("Fermeture prévue le ${closingDateText(planned.scheduledAt)}.", color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = { lifecycle = LifecycleDialog.CancelClosing }, modifier = Modifier.fillMaxWidth()) {
                Text("Annuler la fermeture")
            }
        } else {
            OutlinedButton(onClick = { lifecycle = LifecycleDialog.Close }, modifier = Modifier.fillMaxWidth()) {
                Text("Fermer la maison")
            }
        }
        if (others.isNotEmpty()) {
            Text("Confier la maison à un autre aidant :", style = MaterialTheme.typography.bodyMedium)
            others.forEach { aidant ->
                TextButton(onClick = { lifecycle = LifecycleDialog.NewPrincipal(aidant) }) {
                    Text("${aidant.displayName} devient l'aidant principal")
                }
            }
        }
    }

    ask?.let { action ->
        BoxPasswordDialog(action, session, onDismiss = { ask = null }) { text ->
            ask = null
            error = null
            info = text
        }
    }
    lifecycle?.let { open ->
        LifecycleDialogHost(open, session, onDismiss = { lifecycle = null }) { text ->
            lifecycle = null
            error = null
            info = text
            reload++
        }
    }
}

/** Libérer le boîtier ou accepter sa remise à zéro : le mot de passe confirme, la session agit. */
@Composable
private fun BoxPasswordDialog(action: BoxAsk, session: AidantSession, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The session reports null once the server agreed, or the reason it refused.
    val done = { refused: String? ->
        busy = false
        if (refused != null) error = refused
        else onDone(if (action == BoxAsk.RELEASE) "Boîtier libéré." else "Remise à zéro acceptée.")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (action == BoxAsk.RELEASE) "Libérer le boîtier ?" else "Accepter la remise à zéro ?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                Text(
                    if (action == BoxAsk.RELEASE)
                        "Il ne sera plus rattaché à ta maison et pourra être installé ailleurs."
                    else "Le boîtier reprend son service dans ta maison.",
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Ton mot de passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    error = null
                    if (action == BoxAsk.RELEASE) session.releaseBox(password, done)
                    else session.acceptBoxReset(password, done)
                },
                enabled = password.isNotEmpty() && !busy,
            ) { Text("Confirmer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
