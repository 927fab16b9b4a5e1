/*
 * Lets the user add a video or audio item by picking a document, filming with the system camera,
 * or recording audio in the app, then uploads it at once. A change of request starts the matching
 * permission or picker launcher. Camera and audio takes first go through a naming dialog, while
 * picked documents go straight to send. send stores retry and abandon closures as state, and
 * UploadDialog uses them to block the screen during an upload and to offer retry or cancel on
 * failure. Capture files live in the cache directory and are deleted after a successful send, on
 * abandon, on dismiss or on retake.
 */
package fr.alvoro.creator

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of level samples kept and bars drawn in the live waveform. At one sample every 100 ms,
 * this covers the last 3.2 seconds.
 */
private const val LIVE_BARS = 32

/** Nom, taille et type mime d'un document choisi ; « fichier » et -1 quand
 *  le fournisseur ne les donne pas. */
private fun describe(context: Context, uri: Uri): Picked {
    var name = "fichier"
    var size = -1L
    // A null cursor (the provider answers nothing) keeps both defaults; use closes the cursor once
    // the first row is read.
    context.contentResolver.query(
        uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // getColumnIndex returns -1 for a missing column, so each value is read only when its
            // column exists and is not null.
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
    }
    return Picked(name, size, context.contentResolver.getType(uri))
}

/** Ajout de média vidéo/audio. Fichier → sélecteur système filtré par mime ;
 *  Vidéo → caméra (CaptureVideo) ; Audio → enregistreur + barre REC en direct.
 *  Chaque ajout est envoyé immédiatement (erreur + Réessayer / Annuler).
 *  Remonte l'item via [onUploaded] ; [onlyKind] restreint au type
 *  « video » ou « audio ». */

@Composable
fun MediaAdder(
    api: CreatorApi,
    request: AddRequest?,
    onUploaded: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
    onlyKind: String? = null // "video" | "audio" : restreint le sélecteur
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The upload coroutine reads the onUploaded passed at the latest recomposition, not the one
    // captured when send ran.
    val onUp = rememberUpdatedState(onUploaded)
    val uploadState = remember { mutableStateOf<UploadState>(UploadState.Idle) }
    var upload by uploadState
    // Holds the last upload attempt; running it again relaunches the upload and reopens the input
    // through open.
    val retryState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var retry by retryState
    val abandonState = remember { mutableStateOf<(() -> Unit)?>(null) } // nettoie + rend la main
    var abandon by abandonState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    var recorder by remember { mutableStateOf<AudioRecorder?>(null) }
    var captureFile by remember { mutableStateOf<File?>(null) }
    // While this is non-null, RecordedDialog is shown for the audio or video take.
    var naming by remember { mutableStateOf<Recorded?>(null) } // enrg/vidéo à renommer avant envoi
    // If this composable leaves composition during a recording, the recorder is cancelled.
    DisposableEffect(Unit) { onDispose { recorder?.cancel() } }

    // open is a factory, so every attempt gets a fresh stream. cleanup runs only on success or
    // abandon, so the local file is still there for a retry.
    fun send(mime: String, name: String, size: Long, cleanup: () -> Unit, open: () -> InputStream) {
        val attempt: () -> Unit = {
            // upload goes Sending, then Done (« bien reçu ») or Failed, which keeps the file.
            scope.launch {
                mediaAdderSendAttempt(size, api, mime, name, open, cleanup, messageState, uploadState,
                    retryState, abandonState, onUp)
            }
        }
        // retry and abandon are set before the first attempt, so the dialog already has them if
        // that attempt fails.
        retry = attempt
        // Abandon deletes the local file, clears both closures and goes back to Idle, which hides
        // the dialog.
        abandon = { cleanup(); retry = null; abandon = null; upload = UploadState.Idle }
        attempt()
    }

    // SAF : ACTION_OPEN_DOCUMENT sans permission de stockage.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val desc = describe(context, uri)
        val kind = mediaKindOfMime(desc.mime)
        // A document is rejected when its kind is unknown or differs from onlyKind. For example,
        // with onlyKind "audio", a picked video shows the audio-specific message and nothing is
        // sent.
        if (kind == null || (onlyKind != null && kind != onlyKind)) {
            message = when {
                onlyKind != null -> "Ce fichier n'est pas ${mediaKindLabel(onlyKind)}."
                else -> "Ce fichier n'est ni une vidéo ni un audio."
            }
            return@rememberLauncherForActivityResult
        }
        // cleanup does nothing here because the document belongs to its provider, not to the
        // cache.
        send(desc.mime!!, desc.name, desc.size, cleanup = {}) {
            context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Fichier illisible")
        }
    }

    // Caméra vidéo du système.
    val videoCapture = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { ok ->
        val f = captureFile
        // The pending path is cleared before the checks so that a later capture never reuses it.
        captureFile = null
        if (f == null) return@rememberLauncherForActivityResult
        // A take counts only if the camera reported success and the file is not empty; otherwise
        // the file is deleted.
        if (ok && f.length() > 0) naming = Recorded("video/mp4", f, "Vidéo")
        else f.delete()
    }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) { message = "Autorise la caméra pour filmer."; return@rememberLauncherForActivityResult }
        // The camera app writes through a FileProvider uri, so the provider with this authority
        // must be able to serve files in cache/capture.
        val dir = File(context.cacheDir, "capture").apply { mkdirs() }
        // The current time is passed into the name so that each capture gets its own file.
        val file = File(dir, recordingName("video", System.currentTimeMillis(), "mp4"))
        captureFile = file
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.creator.files", file
        )
        videoCapture.launch(uri)
    }

    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) { message = "Autorise le micro pour enregistrer."; return@rememberLauncherForActivityResult }
        // The recorder is published only after start succeeds, so the REC bar never appears for a
        // recorder that failed to start.
        val rec = AudioRecorder(context)
        try {
            rec.start()
            recorder = rec
            message = null
        } catch (e: Exception) {
            rec.cancel()
            message = "Impossible de démarrer l'enregistrement : ${e.message ?: "micro occupé"}"
        }
    }

    // Lance l'action correspondant au choix demandé.
    LaunchedEffect(request) {
        // The effect restarts whenever request changes; a null request launches nothing.
        when (request?.choice) {
            AddChoice.AUDIO -> micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
            AddChoice.VIDEO -> cameraPermission.launch(android.Manifest.permission.CAMERA)
            AddChoice.FILE -> picker.launch(
                if (onlyKind != null) arrayOf("$onlyKind/*")
                else arrayOf("video/*", "audio/*")
            )
            null -> {}
        }
    }

    // A retake deletes the current take and launches the matching permission request again, which
    // starts a new recording or capture.
    naming?.let { rec ->
        RecordedDialog(
            recorded = rec,
            onRetake = {
                rec.file.delete(); naming = null
                if (rec.mime.startsWith("audio"))
                    micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                else cameraPermission.launch(android.Manifest.permission.CAMERA)
            },
            onDismiss = { rec.file.delete(); naming = null },
            onSend = { name ->
                naming = null
                send(rec.mime, rec.uploadName(name), rec.file.length(),
                    cleanup = { rec.file.delete() }) {
                    // A new FileInputStream is opened for each attempt, so a retry reads the file
                    // from the start.
                    FileInputStream(rec.file)
                }
            }
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // Enregistrement en cours : barre REC clignotante + waveform live,
        // Arrêter (→ renommer) / Annuler.
        recorder?.let { rec ->
            RecordingBar(rec)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // recorder is cleared first so the bar goes away; a null result from stop is
                // reported as a recording that is too short.
                Button(
                    onClick = {
                        recorder = null
                        val file = rec.stop()
                        if (file == null) message = "Enregistrement trop court."
                        else naming = Recorded("audio/mp4", file, "Audio")
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = HaaSizes.touch),
                    content = {
                        Text("Arrêter", style = MaterialTheme.typography.titleSmall)
                    },
                )
                // Cancel discards the recording without opening the naming dialog.
                Button(
                    onClick = { rec.cancel(); recorder = null },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = HaaSizes.touch),
                    content = {
                        Text("Annuler", style = MaterialTheme.typography.titleSmall)
                    },
                )
            }
        }

        // Modale bloquante pendant l'envoi ; en échec : Réessayer / Annuler.
        UploadDialog(upload, retry, abandon, onAcknowledge = { upload = UploadState.Idle })

        // One line that shows the last permission, pick or recording error.
        message?.let {
            Text(
                text = "⚠ $it",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun RecordingBar(recorder: AudioRecorder) {
    // Both states are keyed on the recorder, so a new recording starts with a zero timer and an
    // empty waveform.
    val elapsed = remember(recorder) { mutableStateOf(0L) }
    val levels = remember(recorder) { mutableStateOf(listOf<Float>()) }
    LaunchedEffect(recorder) {
        val start = SystemClock.elapsedRealtime()
        // The loop ends only when the effect is cancelled, either because the recorder changes or
        // because the bar leaves composition; cancellation interrupts delay.
        while (true) {
            elapsed.value = SystemClock.elapsedRealtime() - start
            val amp = recorder.level()
            // The level is scaled into 0..1 by 32767 and clamped, then appended; only the last
            // LIVE_BARS values are kept. For example, a level of 16384 gives about 0.5.
            levels.value = (levels.value + (amp / 32767f).coerceIn(0f, 1f)).takeLast(LIVE_BARS)
            delay(100)
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)
    ) {
        // The dot blinks with a 500 ms step: at 1200 ms, 1200/500 = 2, which is even, so the dot
        // is drawn at full color.
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(
                    if (elapsed.value / 500 % 2 == 0L) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.error.copy(alpha = 0.25f)
                )
        )
        Text(
            "REC  ${formatElapsed(elapsed.value)}",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium
        )
        val bars = levels.value
        WaveformBars(
            List(LIVE_BARS) { i -> bars.getOrNull(i - (LIVE_BARS - bars.size))?.coerceAtLeast(0.05f) ?: 0.05f },
            1f,
            Modifier
                .weight(1f)
                .height(32.dp)
        )
    }
}

/** Nomme un enregistrement avant envoi ; permet aussi de refaire la prise. */
@Composable
private fun RecordedDialog(
    recorded: Recorded,
    onRetake: () -> Unit,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit
) {
    // The edited title starts from the take's default name and is kept across recompositions while
    // the user types.
    val name = remember { mutableStateOf(recorded.defaultName()) }
    val isAudio = recorded.mime.startsWith("audio")
    // Back or an outside tap counts as Annuler, so onDismiss deletes the take.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(HaaSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)
            ) {
                Text(
                    if (isAudio) "Message vocal enregistré" else "Vidéo enregistrée",
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Titre") },
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                    OutlinedButton(onClick = onRetake, modifier = Modifier.weight(1f), content = { Text("Refaire") })
                    Button(onClick = onDismiss, modifier = Modifier.weight(1f), content = { Text("Annuler") })
                    Button(onClick = { onSend(name.value) }, modifier = Modifier.weight(1f), content = { Text("Envoyer") })
                }
            }
        }
    }
}

@Composable
private fun UploadDialog(
    state: UploadState,
    retry: (() -> Unit)?,
    abandon: (() -> Unit)?,
    onAcknowledge: () -> Unit
) {
    // Nothing is drawn when Idle; every other state shows a modal that the user cannot dismiss.
    if (state == UploadState.Idle) return
    val scheme = MaterialTheme.colorScheme
    // Non annulable : retour arrière et clic extérieur sont ignorés.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = MaterialTheme.shapes.large, color = scheme.surface) {
            // The content is chosen by state, and it receives the retry and abandon closures along
            // with the acknowledge callback that resets the state to Idle.
            UploadDialogContent(state, scheme, onAcknowledge, retry, abandon)()
        }
    }
}
