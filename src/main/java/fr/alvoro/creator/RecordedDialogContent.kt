/*
 * Shows the step after a recording: a title chosen by isAudio, a preview of the recorded local
 * file, a name field, and retake, send and cancel actions. The name lives in a MutableState owned
 * by the caller, so each keystroke writes straight into it and the caller reads the same value.
 * Send passes the trimmed name to onSend, while retake and cancel only call their callbacks. The
 * class keeps no state of its own, and invoke() must be called from a composable context.
 */
package fr.alvoro.creator

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing

/**
 * Contenu du dialog après enregistrement : aperçu, nom, envoi explicite ou reprise.
 */
internal class RecordedDialogContent(
    private val isAudio: Boolean,
    private val recorded: Recorded,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
    private val onRetake: () -> Unit,
    private val onSend: (String) -> Unit,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        // The column scrolls vertically, so the buttons stay reachable on short screens, and its
        // width is capped at 560dp.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            Text(
                text = if (isAudio) "Nouvel audio" else "Nouvelle vidéo",
                style = MaterialTheme.typography.titleMedium,
            )
            SectionLabel("Aperçu avant envoi au boîtier")
            // L'enregistrement est un fichier local, lu sans poster.
            val uri = Uri.fromFile(recorded.file)
            // The player kind string follows isAudio, giving "audio" or "video".
            MediaPlayerView(
                kind = if (isAudio) "audio" else "video",
                uri = uri,
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .align(Alignment.CenterHorizontally),
            )
            // True when the name has any non-whitespace character; "   " gives false and disables
            // the send button.
            val hasName = nameState.value.isNotBlank()
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                singleLine = true,
                label = { Text("Nom") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Both buttons take weight 1f, so they split the row width evenly, each at least the
            // touch height.
            Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = onRetake,
                    modifier = Modifier.weight(1f).heightIn(min = HaaSizes.touch),
                ) { Text("Reprendre") }
                // The name is trimmed before sending, so " Clip " becomes "Clip", and because the
                // button is enabled only for a non-blank name, onSend never gets an empty string
                // from here.
                Button(
                    onClick = { onSend(nameState.value.trim()) },
                    enabled = hasName,
                    modifier = Modifier.weight(1f).heightIn(min = HaaSizes.touch),
                ) { Text("Envoyer") }
            }
            // Cancel calls onDismiss without sending anything.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Annuler") }
        }
    }
}
