/*
 * Runs the phone side of adding a tablet as a three-stage screen driven by Compose state: get a
 * pairing proof (a scanned QR code or a typed short code), show the server's preview so the aidant
 * can confirm the tablet, then approve it under a room name. lookup and approve make their server
 * calls in this composition's coroutine scope. They set busy to disable the buttons and turn
 * ApiException reasons into the error line. A successful lookup stores both the preview and the
 * proof, and approve sends that same proof. A "label_taken" reply opens a dialog that sends the
 * approval again with replace set.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.alvoro.core.ApiException
import fr.alvoro.core.Ids
import fr.alvoro.core.LabelScanner
import fr.alvoro.core.PairingPreview
import fr.alvoro.core.PairingProof
import fr.alvoro.core.TabletPairing
import kotlinx.coroutines.launch

/** Longueur maximale gardée de la « raison » d'un échec de scan affichée à l'utilisateur. */
private const val MAX_REASON_LENGTH = 80

/** Raison renvoyée par le serveur quand une tablette porte déjà ce nom de pièce. */
private const val REASON_LABEL_TAKEN = "label_taken"

/**
 * Ajout de tablette côté téléphone : scanne le QR affiché par la tablette
 * (ou saisit le code court si le scan est indisponible), la tablette est rendue visible
 * via `lookup` pour validation active par l'aidant, puis l'aidant lui
 * attribue sa pièce.
 */
@Composable
fun AddTabletFlow(session: AidantSession, onClose: () -> Unit) {
    // Only used to hand a context to LabelScanner.scan.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // proof and preview use plain remember, so they are lost if the activity is recreated and the
    // screen drops back to the first stage; code and label use rememberSaveable and keep their
    // values.
    var proof by remember { mutableStateOf<PairingProof?>(null) }
    var preview by remember { mutableStateOf<PairingPreview?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    // Status line under the scan button, set by each scanner callback; lookup never clears it.
    var scanInfo by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Becomes true only after a label_taken reply, and controls the replace dialog at the bottom.
    var askReplace by remember { mutableStateOf(false) }
    // Holds the trimmed label that was approved; once it is set, the success stage is shown.
    var done by remember { mutableStateOf<String?>(null) }

    // Known reasons get fixed text; any other reason falls back to the exception message, or to an
    // empty string when there is none, leaving only the warning sign on the error line.
    fun explain(e: ApiException): String = when (e.reason) {
        "expired" -> "Cette demande a expiré (10 minutes). Relance le jumelage sur la tablette."
        "too_many_attempts" -> "Trop d'essais : relance le jumelage sur la tablette."
        else -> e.message ?: ""
    }

    // preview and proof are set only on success; on failure neither changes, so the entry stage
    // stays up with the error shown, and busy is cleared on both paths after the try/catch.
    fun lookup(found: PairingProof) {
        busy = true
        error = null
        scope.launch {
            try {
                preview = session.serverApi().pairingLookup(found)
                proof = found
            } catch (e: ApiException) {
                error = explain(e)
            }
            busy = false
        }
    }

    fun approve(replace: Boolean) {
        // Without a proof from a successful lookup, nothing is sent.
        val confirmed = proof ?: return
        busy = true
        error = null
        // Closing the dialog before the request lets a replace=true retry run with the dialog
        // already gone.
        askReplace = false
        scope.launch {
            try {
                // The label is trimmed here just as in the button's enable check, so " Salon " is
                // sent as "Salon".
                session.serverApi().pairingApprove(confirmed, label.trim(), replace)
                done = label.trim()
                // done is set before refresh, so the success stage appears whatever refresh does
                // afterwards.
                session.refresh()
            } catch (e: ApiException) {
                // label_taken is not shown as an error; proof and label are kept so the dialog can
                // call approve(replace = true) with the same values.
                if (e.reason == REASON_LABEL_TAKEN) askReplace = true else error = explain(e)
            }
            busy = false
        }
    }

    SectionPage("➕ Ajouter une tablette", onClose) {
        error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        when {
            // done is tested first because preview stays non-null after approval, and the else
            // branch would otherwise keep showing the form.
            done != null -> {
                Text("✅ La tablette « $done » est ajoutée.", style = MaterialTheme.typography.titleMedium)
                Text("Elle se configure toute seule : rien à saisir sur la tablette.")
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Fermer") }
            }
            preview == null -> {
                Text(
                    "Sur la tablette, choisis « Jumeler depuis un téléphone » : " +
                        "elle affiche un QR code et un code court.",
                )
                Button(
                    onClick = {
                        error = null
                        LabelScanner.scan(
                            context,
                            onScanned = { raw ->
                                val link = TabletPairing.fromPayload(raw)
                                if (link == null) {
                                    // An unrecognised payload only updates the status text; no
                                    // lookup is made.
                                    scanInfo = "Ce QR code n'est pas celui d'une tablette à jumeler."
                                } else {
                                    scanInfo = "QR code lu ✅"
                                    // The lookup starts straight from the scan result, with no
                                    // extra tap.
                                    lookup(PairingProof.qr(link))
                                }
                            },
                            onDownloading = {
                                scanInfo = "Téléchargement du lecteur de QR par Google Play Services… " +
                                    "le scan démarre ensuite."
                            },
                            onFailed = { reason ->
                                scanInfo = "Scanner indisponible" +
                                    (reason?.takeIf { it.isNotBlank() }?.let { " (${it.take(MAX_REASON_LENGTH)})" } ?: "") +
                                    " : saisis le code court affiché sur la tablette."
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("📷 Scanner le QR affiché par la tablette") }
                scanInfo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

                Text("Ou saisis le code court :", style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Code court (ABCD-1234)") },
                    singleLine = true,
                )
                Button(
                    onClick = { lookup(PairingProof.code(code)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && TabletPairing.isValidCode(code),
                ) { Text("Vérifier ce code") }
            }
            else -> {
                Text("Ajouter cette tablette ?", style = MaterialTheme.typography.titleMedium)
                Text(
                    preview!!.deviceName.ifBlank { "Tablette sans nom" },
                    style = MaterialTheme.typography.titleSmall,
                )
                Text("Vérifie que c'est bien la tablette que tu as devant toi, puis donne-lui sa pièce.")
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nom de la pièce") },
                    supportingText = { Text("Exemple : Salon, Chambre d'amis") },
                    singleLine = true,
                )
                Button(
                    onClick = { approve(replace = false) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && Ids.isValidLabel(label.trim()),
                ) { if (busy) CircularProgressIndicator(modifier = Modifier.height(18.dp)) else Text("Autoriser cette tablette") }
                OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Annuler") }
            }
        }
    }

    // The dialog is drawn after SectionPage so it sits on top; dismissing it only hides it, and
    // proof and label stay set so "Autoriser" can be pressed again.
    if (askReplace) {
        AlertDialog(
            onDismissRequest = { askReplace = false },
            title = { Text("Cette pièce est déjà utilisée") },
            text = {
                Text(
                    "Une tablette « ${label.trim()} » existe déjà dans la maison. " +
                        "La remplacer ? L'ancienne tablette sera retirée.",
                )
            },
            confirmButton = {
                TextButton(onClick = { approve(replace = true) }) { Text("Remplacer") }
            },
            dismissButton = {
                TextButton(onClick = { askReplace = false }) { Text("Annuler") }
            },
        )
    }
}
