/*
 * Provides two Compose pieces for backups: a card to enter, save and forget WebDAV cloud
 * credentials, and a button that formats a USB key only after two confirmations. Both get a client
 * through boxApi(app, session) and run its calls in a coroutine scope tied to the composition. A
 * busy flag disables the buttons until each call ends. Exceptions become user text through
 * backupErrorText. The WebDAV card loads the saved settings once and checks the fields with
 * webdavFormProblem before saving, while the format button steps through a warning and then a
 * final dialog and reports the outcome through onDone.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.UsbFormatInfo
import fr.alvoro.creator.WebDavInfo
import kotlinx.coroutines.launch

/**
 * onChanged runs only after a save or forget succeeds; allowForget false hides the forget button
 * even when settings exist.
 */
@Composable
fun WebDavPanel(session: AidantSession, onChanged: () -> Unit, allowForget: Boolean = true) {
    val app = LocalContext.current
    val scope = rememberCoroutineScope()

    // info holds the saved settings returned by the server, and null means none are saved or
    // loading has not finished; loaded tells those cases apart.
    var info by remember { mutableStateOf<WebDavInfo?>(null) }
    var loaded by remember { mutableStateOf(false) }

    var url by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays false until the first press of the save button, so validation warnings stay hidden
    // while the form is first being filled in.
    var triedLocal by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when the panel enters composition. On failure loaded
    // stays false and error is set, which also hides the loading hint.
    LaunchedEffect(Unit) {
        try {
            val loadedInfo = boxApi(app, session).webdavSettings()
            info = loadedInfo
            // Only the address and username are pre-filled; the password field stays empty.
            if (loadedInfo != null) { url = loadedInfo.url; user = loadedInfo.username }
            loaded = true
        } catch (e: Exception) { error = backupErrorText(e) }
    }

    val currentInfo = info
    val urlSameAsSaved = currentInfo != null && currentInfo.url == url.trim()
    val userSameAsSaved = currentInfo != null && currentInfo.username == user.trim()
    // True only when both trimmed fields match the saved values. For example, saved user "ana"
    // still matches a typed "ana ". The flag goes to validation and to the password label, which
    // then says an empty password keeps the stored one.
    val keepSamePassword = urlSameAsSaved && userSameAsSaved
    // Recomputed on every recomposition, so the save lambda built in the same pass checks the
    // fields as they were then.
    val validationWarning = webdavFormProblem(url, user, pass, keepSamePassword)

    HaaCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text("☁️ Cloud WebDAV", style = MaterialTheme.typography.titleSmall)
            Text(
                "Nextcloud, kDrive, Koofr, un NAS… Ton cloud te donne une adresse WebDAV et un « mot de passe d'application » (à créer dans ses réglages de sécurité, plutôt que ton mot de passe habituel). Google Drive n'est pas encore pris en charge.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (!loaded && error == null) {
                Text("Chargement…", style = MaterialTheme.typography.bodySmall)
            }
            // The address is trimmed on every keystroke, so it can never hold leading or trailing
            // spaces; the username keeps its raw text and is trimmed only when compared or saved.
            OutlinedTextField(
                value = url, onValueChange = { url = it.trim() },
                modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), label = { urlLabel() },
            )
            OutlinedTextField(
                value = user, onValueChange = { user = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = true,
                label = { usernameLabel() },
            )
            OutlinedTextField(
                value = pass, onValueChange = { pass = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true, enabled = true,
                label = { passwordLabel(keepSamePassword) },
                visualTransformation = PasswordVisualTransformation(),
            )
            // The current time is read at each recomposition, so the status text refreshes only
            // when something else triggers one.
            Text(webdavStatusText(info, System.currentTimeMillis()), style = MaterialTheme.typography.bodySmall)
            if (triedLocal && validationWarning != null) {
                Text(
                    validationWarning,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // triedLocal is set before the check so a failing form shows its warning; an invalid
            // form sends nothing.
            val save = { triedLocal = true
                if (validationWarning == null) {
                    busy = true; error = null
                    scope.launch {
                        try {
                            // The password is sent untrimmed. The returned settings replace info,
                            // and the password field is cleared after a successful save.
                            info = boxApi(app, session).saveWebdav(url.trim(), user.trim(), pass)
                            pass = ""
                            onChanged()
                        } catch (e: Exception) { error = backupErrorText(e) } finally { busy = false }
                    }
                }
            }
            // Disabled while busy so a second request cannot start; busy is reset in finally
            // whether the call succeeds or fails.
            Button(save, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(if (busy) "Enregistrement…" else "Enregistrer")
            }
            if (info != null && allowForget) {
                OutlinedButton(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                boxApi(app, session).forgetWebdav()
                                // Setting info to null hides this button and makes
                                // keepSamePassword false on the next recomposition.
                                info = null; url = ""; user = ""
                                onChanged()
                            } catch (e: Exception) { error = backupErrorText(e) } finally { busy = false }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = !busy,
                ) {
                    forgetLabel()
                }
            }
        }
    }
}

/**
 * FR Bouton destructif : avertissement, puis confirmation finale avant le formatage.
 * EN Destructive button: warning, then final confirmation before formatting.
 * DE Zerstörerischer Button: Warnung, dann letzte Bestätigung vor dem Formatieren.
 */
@Composable
fun FormatUsbButton(session: AidantSession, info: UsbFormatInfo, enabled: Boolean, onDone: (Boolean, String) -> Unit) {
    val app = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any dismiss or cancel returns the step to 0, so formatting needs a fresh pass through both
    // dialogs.
    var step by remember { mutableIntStateOf(0) } // 0 fermé · 1 avertissement · 2 confirmation finale
    var busy by remember { mutableStateOf(false) }

    // Pressing only opens the warning dialog; while a format runs the button is disabled and shows
    // progress text.
    OutlinedButton(
        onClick = { step = 1 },
        enabled = enabled && !busy,
    ) { Text(if (busy) "Formatage en cours…" else "🧹 Formater en exFAT") }

    if (step == 1) {
        AlertDialog(
            onDismissRequest = { step = 0 },
            confirmButton = {
                TextButton(onClick = { step = 2 }) { startLabel() }
            },
            dismissButton = {
                TextButton(onClick = { step = 0 }) { cancelLabel() }
            },
            title = { formatWarningTitle() },
            text = { Text(formatWarningText(info)) },
        )
    }

    // Confirming closes the dialog first and sets busy before the call starts, so the button
    // switches to its progress text at once.
    if (step == 2) {
        AlertDialog(
            onDismissRequest = { step = 0 },
            confirmButton = {
                TextButton(onClick = {
                    step = 0; busy = true
                    scope.launch {
                        try {
                            // The returned message goes to onDone with true, and an exception goes
                            // with false and its text instead.
                            val message = boxApi(app, session).formatUsb(info.device)
                            onDone(true, message)
                        } catch (e: Exception) { onDone(false, backupErrorText(e)) }
                        finally { busy = false }
                    }
                }) { formatLabel() }
            },
            dismissButton = {
                TextButton(onClick = { step = 0 }) { closeLabel() }
            },
            title = { formatFinalTitle() },
            text = { Text(formatFinalText(info)) },
        )
    }
}

// Libellés des champs WebDAV et des boutons du formatage.
@Composable
private fun urlLabel() = Text("Adresse WebDAV (https://…)")

/**
 * Each label is a small composable so the dialogs and fields above can pass it as a slot.
 */
@Composable
private fun usernameLabel() = Text("Identifiant")

/** Quand l'adresse et l'identifiant n'ont pas changé, le mot de passe déjà enregistré sert. */
@Composable
private fun passwordLabel(keepSamePassword: Boolean) =
    Text(if (keepSamePassword) "Mot de passe d'application (vide : inchangé)" else "Mot de passe d'application")

@Composable
private fun forgetLabel() = Text("Oublier ce cloud")

@Composable
private fun startLabel() = Text("Continuer")

@Composable
private fun cancelLabel() = Text("Annuler")

/**
 * Title of the first, warning dialog.
 */
@Composable
private fun formatWarningTitle() = Text("Formater la clé ?")

@Composable
private fun formatLabel() = Text("Effacer et formater")

@Composable
private fun closeLabel() = Text("Ne pas formater")

/**
 * Title of the second and last dialog, shown just before the erase is launched.
 */
@Composable
private fun formatFinalTitle() = Text("Effacer définitivement ?")
