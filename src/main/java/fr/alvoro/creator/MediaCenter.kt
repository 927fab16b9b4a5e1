/*
 * The media center: the box's media library in one tab (list, sort, preview, rename, delete, add
 * through MediaAdder) and the template library in the other (TemplateManager). Each row only sets
 * the preview or action state; every change runs on the box, then the whole list is reloaded.
 */
package fr.alvoro.creator

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.launch

private val ADD_CHOICES = listOf(AddChoice.FILE to "📁 Fichier", AddChoice.VIDEO to "🎥 Filmer", AddChoice.AUDIO to "🎙 Audio")

/**
 * Centre « Médias et modèles ». Avec [onPick], on choisit un média (sans renommer ni supprimer,
 * sans l'onglet des modèles).
 */
@Composable
fun MediaCenter(
    api: CreatorApi,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPick: ((MediaItem) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var templatesTab by remember { mutableStateOf(false) }
    var media by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf(MediaSort.RECENT) }
    var request by remember { mutableStateOf<AddRequest?>(null) }
    val preview = remember { mutableStateOf<MediaItem?>(null) }
    val action = remember { mutableStateOf<MediaAction?>(null) }

    // A failed fetch keeps the previous list beside the error.
    suspend fun reload() {
        try {
            media = api.media()
            error = null
        } catch (e: Exception) {
            error = creatorMessage(e)
        } finally {
            loading = false
        }
    }

    fun perform(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                reload()
            } catch (e: Exception) {
                error = creatorMessage(e)
            }
        }
    }

    LaunchedEffect(api) { reload() }

    Column(modifier) {
        CreatorBar(title = if (onPick == null) "Médias et modèles" else "Choisir un média", onBack = onBack)
        if (onPick == null) {
            TabRow(selectedTabIndex = if (templatesTab) 1 else 0) {
                Tab(!templatesTab, { templatesTab = false }, text = { Text("Médias") })
                Tab(templatesTab, { templatesTab = true }, text = { Text("Modèles") })
            }
        }
        if (templatesTab) {
            TemplateManager(api, Modifier.weight(1f).padding(HaaSpacing.lg))
        } else {
            Column(
                Modifier.weight(1f).padding(HaaSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                error?.let { Banner("⚠ $it", isError = true, actionLabel = "Réessayer") { scope.launch { reload() } } }
                // Each tap is a new request (the nonce grows), so the same choice twice runs twice.
                Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                    for ((choice, label) in ADD_CHOICES) {
                        OutlinedButton(
                            onClick = { request = AddRequest(choice, (request?.nonce ?: 0) + 1) },
                            modifier = Modifier.weight(1f).heightIn(min = HaaSizes.touch),
                        ) { Text(label) }
                    }
                }
                MediaAdder(api, request, onUploaded = { scope.launch { reload() } })
                PillRow {
                    MediaSort.entries.forEach { s -> Pill(s.label, sort == s) { sort = s } }
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                    if (loading && media.isEmpty()) item(key = "loading") { LoadingCenter("Chargement…") }
                    if (!loading && error == null && media.isEmpty()) {
                        item(key = "empty") { EmptyHint("Aucun média. Ajoute une vidéo ou un audio.") }
                    }
                    items(sorted(media, sort), key = { it.id }) { m ->
                        val kindColors = colors(if (m.kind == "video") ContentKind.VIDEO else ContentKind.AUDIO)
                        HaaCard(Modifier.fillMaxWidth()) {
                            Column { MediaCenterItemContent(kindColors, m, onPick, preview, action)(this) }
                        }
                    }
                }
            }
        }
    }

    preview.value?.let { m ->
        MediaPreviewDialog(m.filename, m.kind, Uri.parse(api.mediaFileUrl(m.id)), api.authHeaders) { preview.value = null }
    }
    when (val current = action.value) {
        null -> Unit
        is MediaAction.Rename ->
            NameDialog("Renommer le média", current.media.filename, "Renommer", onDismiss = { action.value = null }) { name ->
                action.value = null
                perform { renameMediaAction(api, current, name) }
            }
        is MediaAction.Delete ->
            DeleteMediaDialog(api, current.media, onDismiss = { action.value = null }) { detach ->
                action.value = null
                perform { trashMediaAction(api, current, detach) }
            }
    }
}

/** Récents d'abord, par nom (sans casse), ou les plus lourds d'abord. */
private fun sorted(media: List<MediaItem>, sort: MediaSort): List<MediaItem> = when (sort) {
    MediaSort.RECENT -> media.sortedByDescending { it.createdAt }
    MediaSort.NAME -> media.sortedBy { it.filename.lowercase() }
    MediaSort.SIZE -> media.sortedByDescending { it.size }
}

/**
 * Confirms a delete after reading which tasks play the media; a media in use is deleted with
 * detach, which leaves those tasks « à compléter ».
 */
@Composable
private fun DeleteMediaDialog(api: CreatorApi, media: MediaItem, onDismiss: () -> Unit, onConfirm: (detach: Boolean) -> Unit) {
    // Null until the box answers; a failed read counts as unused, and the box then refuses.
    var users by remember(media) { mutableStateOf<List<String>?>(null) }
    LaunchedEffect(media) { users = runCatching { api.mediaTasks(media.id) }.getOrDefault(emptyList()) }
    val used = users.orEmpty()
    HaaAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Supprimer le média") },
        text = {
            Text(
                if (used.isEmpty()) "Supprimer « ${media.filename} » ?"
                else "« ${media.filename} » sert à : ${used.joinToString(", ")}. Ces tâches passeront en « à compléter ».",
            )
        },
        confirmButton = {
            TextButton({ onConfirm(used.isNotEmpty()) }, enabled = users != null) {
                Text(if (used.isEmpty()) "Supprimer" else "Supprimer quand même")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
    )
}
