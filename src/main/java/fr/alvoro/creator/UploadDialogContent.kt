/*
 * Renders the body of the upload dialog from the single UploadState given at construction; calling
 * the instance inside a composable lays out one padded Column whose content depends on which
 * variant the state is. While sending, it shows progress and offers no action. When done, it shows
 * the filename and an OK button wired to onAcknowledge. On failure, it shows the error text with
 * optional retry and abandon buttons. The callbacks are only handed to buttons and never called
 * here, so the caller decides what each one does to the state.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing

/**
 * Contenu de la boîte de dialogue d'upload, selon l'état de l'envoi.
 * Aucun bouton n'est proposé tant que l'envoi tourne ; en cas d'échec,
 * « Réessayer » et « Abandonner » n'apparaissent que s'ils sont fournis.
 */
internal class UploadDialogContent(
    private val state: UploadState,
    private val scheme: ColorScheme,
    private val onAcknowledge: () -> Unit,
    private val retry: (() -> Unit)?,
    private val abandon: (() -> Unit)?,
) {
    /**
     * Because state is a val, the content changes only when the caller builds a new instance with
     * the new state.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            when (state) {
                // Idle adds no children, leaving just an empty padded Column.
                UploadState.Idle -> {}
                is UploadState.Sending -> {
                    Text("Envoi au boîtier…", style = MaterialTheme.typography.titleMedium)
                    // Copied into a local so the null check below smart-casts it and the progress
                    // lambda captures a non-null Float.
                    val fraction = state.fraction
                    // Progression déterminée seulement pendant le transfert ; sinon barre indéterminée.
                    if (fraction != null && !state.processing) {
                        // Determinate bar: for example, a fraction of 0.4 fills about 40% of the
                        // width.
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Same message() helper also builds the Done title.
                    Text(state.message(), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Attends la fin de l'envoi : rien d'autre n'est possible pour l'instant.",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
                is UploadState.Done -> {
                    // The check mark and primary colour set success apart from the error-coloured
                    // failure title.
                    Text(
                        "✅ ${state.message()}",
                        style = MaterialTheme.typography.titleMedium,
                        color = scheme.primary,
                    )
                    Text(state.filename, style = MaterialTheme.typography.bodyMedium)
                    // OK is the only action in this branch; every button here is at least
                    // HaaSizes.touch tall.
                    Button(
                        onClick = onAcknowledge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = HaaSizes.touch),
                    ) { Text("OK") }
                }
                is UploadState.Failed -> {
                    Text(
                        "⚠ L'envoi a échoué",
                        style = MaterialTheme.typography.titleMedium,
                        color = scheme.error,
                    )
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    // Each optional button is drawn only when its callback is non-null; if both
                    // are null, the failure view has no button at all.
                    retry?.let { again ->
                        Button(
                            onClick = again,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = HaaSizes.touch),
                        ) { Text("Réessayer") }
                    }
                    // The outlined style makes abandon visually secondary to retry, which always
                    // comes first.
                    abandon?.let { drop ->
                        OutlinedButton(
                            onClick = drop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = HaaSizes.touch),
                        ) { Text("Abandonner") }
                    }
                }
            }
        }
    }
}
