/*
 * Shows the signed-in caregiver's camera page. It connects to the box through resolveBoxLink and
 * loads the lists that the account's rights allow, then polls them every five seconds. Picking a
 * camera replaces the whole page with a live player. All state lives in remembered MutableStates
 * inside CamerasSection. Bumping reload reruns the connection effect, and setting watching stops
 * polling and routes to CameraPlayer. Each dialog state opens one dialog, whose save goes through
 * act, which calls the box and then reloads the lists. CameraPlayer downloads one recording into
 * the cache directory, plays it with MediaPlayer on a SurfaceView, and deletes the file when the
 * camera changes or the player leaves composition.
 */
package fr.alvoro.aidant

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import fr.alvoro.creator.BoxCamera
import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.DiscoveredCamera
import fr.alvoro.creator.OnvifStreams
import fr.alvoro.creator.creatorMessage
import fr.alvoro.creator.withSlowNotice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Mes caméras : l'aidant connecté regarde les caméras qui lui sont ouvertes, et configure
// celles du boîtier s'il en a le droit.

private const val CAMERAS_REFRESH_MS = 5_000L

/**
 * The player is laid out in a fixed 16:9 box whatever the stream's own size.
 */
private const val CAMERA_ASPECT_RATIO = 16f / 9f

// Ouvre un client vers le boîtier, par le Wi-Fi de la maison ou par le serveur.
private suspend fun connectBox(context: Context, session: AidantSession): CreatorApi {
    val link = resolveBoxLink(context, session)
    val route = link.route
    // The access token is checked before the route, so an expired session reports that message
    // even when no route was found either.
    val access = link.access ?: throw IllegalStateException("Ta session a expiré : reconnecte-toi.")
    if (route == null) {
        throw IllegalStateException(
            "Impossible de joindre le boîtier : ni sur le Wi-Fi de la maison, ni par le serveur.",
        )
    }
    // The client is built from the chosen route's base and the access token, so the same API works
    // over home Wi-Fi or through the server.
    return CreatorApi(route.base, access.token)
}

@Composable
fun CamerasSection(session: AidantSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = session.account
    // A null account yields false for all three rights, so no list is fetched and every section
    // below stays hidden.
    val canWatch = me?.has("cameras") == true
    val canConfigure = me?.has("settings") == true
    val canShare = me?.has("manageAidants") == true

    // Stays null until a connection succeeds, and is replaced on each reload; the lists, polling
    // and dialog helpers all wait on it.
    val api = remember { mutableStateOf<CreatorApi?>(null) }
    val cameras = remember { mutableStateOf<List<BoxCamera>>(emptyList()) }
    val configs = remember { mutableStateOf<List<BoxCameraConfig>>(emptyList()) }
    val rooms = remember { mutableStateOf<List<BoxRoom>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val connecting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only a counter: any increment restarts the LaunchedEffect keyed on it, which reconnects and
    // reloads everything.
    val reload = remember { mutableIntStateOf(0) }

    // Caméra en cours de visionnage : tant qu'elle est posée, le lecteur remplace la page.
    val watching = remember { mutableStateOf<BoxCamera?>(null) }
    // Each non-null value (or true for adding) opens its dialog; clearing it closes the dialog.
    val editing = remember { mutableStateOf<BoxCameraConfig?>(null) }
    val adding = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<BoxCameraConfig?>(null) }
    val sharing = remember { mutableStateOf<BoxCameraConfig?>(null) }

    // Fetches only what the rights allow: watchable cameras and configs are sorted by lowercased
    // name, rooms keep the box's order. Any exception goes up to the caller, which shows it.
    suspend fun refresh(client: CreatorApi) {
        if (canWatch) cameras.value = client.listCameras().sortedBy { c -> c.name.lowercase() }
        if (canConfigure) {
            configs.value = client.listCameraConfigs().sortedBy { c -> c.name.lowercase() }
            rooms.value = client.listRooms()
        }
    }

    // Lance une action sur le boîtier puis recharge les listes ; une erreur s'affiche sur la page.
    fun act(block: suspend CreatorApi.() -> Unit) {
        scope.launch {
            try {
                // When no client exists yet, the action is dropped silently. A success does not
                // clear an earlier error; only polling or a reload does.
                val box = api.value ?: return@launch
                box.block()
                refresh(box)
            } catch (e: Exception) {
                error.value = creatorMessage(e)
            }
        }
    }

    // Connexion au boîtier et premier chargement, rejoués à chaque changement de reload.
    LaunchedEffect(reload.intValue) {
        // Clearing the error and raising loading before connecting makes the page show the wait
        // message instead of a stale error.
        loading.value = true
        error.value = null
        try {
            // withSlowNotice is given a setter for connecting, which drives the "Connexion au
            // boîtier…" line.
            withSlowNotice({ connecting.value = it }) {
                api.value = connectBox(context, session)
                // The non-null assertion holds because api was assigned on the line before.
                refresh(api.value!!)
            }
        } catch (e: Exception) {
            error.value = creatorMessage(e)
        }
        // Reached on both success and failure, so the wait message never stays on after an error.
        loading.value = false
    }

    // Rafraîchit les listes à intervalle régulier tant qu'aucune caméra n'est regardée.
    LaunchedEffect(api.value, watching.value) {
        // Keyed on the client and the watched camera: while a camera is watched the loop does not
        // run, and closing the player restarts it.
        val box = api.value ?: return@LaunchedEffect
        while (isActive && watching.value == null) {
            delay(CAMERAS_REFRESH_MS)
            try {
                refresh(box)
                // A successful poll clears any earlier error, so a passing network failure
                // disappears by itself.
                error.value = null
            } catch (e: Exception) {
                error.value = creatorMessage(e)
            }
        }
    }

    val watched = watching.value
    val box = api.value
    // Returning here means neither the section page nor any dialog is composed while the player is
    // shown.
    if (watched != null && box != null) {
        CameraPlayer(api = box, camera = watched, onClose = {
            watching.value = null
            reload.intValue += 1
        })
        return
    }

    SectionPage("📹 Mes caméras", onBack) {
        Text(
            "Les caméras restent sur le réseau de la maison : seul le boîtier les lit. " +
                "Une seule personne peut regarder une caméra à la fois, et la tablette de la " +
                "pièce affiche « caméra activée » avec ton nom. Rien n'est enregistré.",
            fontSize = 13.sp,
        )

        error.value?.let { message ->
            Text("⚠ $message", color = MaterialTheme.colorScheme.error)
            // Retry only bumps reload; the effect keyed on it does the reconnection.
            OutlinedButton(onClick = { reload.intValue += 1 }) { Text("Réessayer") }
        }
        // Shown while withSlowNotice reports a slow connection, or during the first load before
        // any client exists.
        if (connecting.value || (loading.value && api.value == null)) {
            Text("⏳ Connexion au boîtier…")
        }

        // Without a client, nothing past the error and wait lines is shown.
        if (api.value == null) return@SectionPage

        // Regarder : droit « cameras ».
        if (canWatch) {
            Text("Regarder", style = MaterialTheme.typography.titleMedium)
            if (cameras.value.isEmpty()) {
                Text("Aucune caméra ne t'est ouverte pour le moment.", fontSize = 13.sp)
            }
            cameras.value.forEach { cam ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(cam.name)
                    Text(cam.room)
                    SectionAction("Voir") { watching.value = cam }
                }
            }
        }

        // Configurer : droit « settings ».
        if (canConfigure) {
            Text("Configurer", style = MaterialTheme.typography.titleMedium)
            configs.value.forEach { cfg ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(cfg.name)
                    Text(cfg.room)
                    SectionAction("Modifier") { editing.value = cfg }
                    // Sharing needs the manageAidants right on top of settings.
                    if (canShare) SectionAction("Partager") { sharing.value = cfg }
                    SectionAction("Supprimer") { removing.value = cfg }
                }
            }
            // Adding is disabled until at least one room exists, because each camera is tied to a
            // room.
            Button(
                onClick = { adding.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = rooms.value.isNotEmpty(),
            ) {
                Text("Ajouter une caméra")
            }
            if (rooms.value.isEmpty()) {
                Text(
                    "Crée d'abord une pièce dans « Mes capteurs » : chaque caméra est " +
                        "rattachée à une pièce.",
                    fontSize = 12.sp,
                )
            }
        }
    }

    // —— Dialogues ——

    // Recherche et lecture ONVIF, seulement quand le boîtier est joint.
    val discoverFn = api.value?.let { connected ->
        remember(connected) {
            // The search and stream-reading helpers are null while not connected. They are
            // remembered per client, so the same lambda is kept across recompositions until the
            // client changes.
            val run: suspend () -> List<DiscoveredCamera> = { connected.discoverCameras() }
            run
        }
    }
    val readStreamsFn = api.value?.let { connected ->
        remember(connected) {
            val run: suspend (String, String, String) -> OnvifStreams = { xaddr, user, pass ->
                connected.onvifStreams(xaddr, user, pass)
            }
            run
        }
    }

    if (adding.value) {
        // Only a new camera gets search and stream reading; the edit dialog below passes null for
        // both.
        CameraFormDialog(
            title = "Ajouter une caméra",
            init = null,
            rooms = rooms.value,
            isNew = true,
            discover = discoverFn,
            readStreams = readStreamsFn,
            onDismiss = { adding.value = false },
            onSave = { form ->
                adding.value = false
                act { addCamera(form) }
            },
        )
    }
    // The original cfg is kept, so updateCamera gets both the old config and the edited form.
    editing.value?.let { cfg ->
        CameraFormDialog(
            title = "Modifier « ${cfg.name} »",
            init = cfg,
            rooms = rooms.value,
            isNew = false,
            discover = null,
            readStreams = null,
            onDismiss = { editing.value = null },
            onSave = { form ->
                editing.value = null
                act { updateCamera(cfg, form) }
            },
        )
    }
    // Each confirm closes its dialog first, then starts the action, so the dialog does not wait
    // for the box.
    removing.value?.let { cfg ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                Button(onClick = {
                    removing.value = null
                    act { deleteCamera(cfg) }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Annuler") } },
            title = { Text("Retirer « ${cfg.name} » ?") },
            text = { Text("Elle ne sera plus visible depuis l'appli.") },
        )
    }
    sharing.value?.let { cfg ->
        val others = session.aidants.collectAsState().value
            .filter { aidant -> aidant.id != me?.id }
        CameraAccessDialog(
            cfg = cfg,
            aidants = others,
            onDismiss = { sharing.value = null },
            onSave = { ids ->
                sharing.value = null
                act { shareCamera(cfg, ids) }
            },
        )
    }
}

// « Voir » rend cette page au lieu du menu, comme chaque section.
@Composable
private fun CameraPlayer(api: CreatorApi, camera: BoxCamera, onClose: () -> Unit) {
    val context = LocalContext.current
    val file = remember { mutableStateOf<File?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on the camera: when the camera changes or the player leaves, the file currently held
    // in state is deleted.
    DisposableEffect(camera.id) {
        onDispose { file.value?.delete() }
    }

    LaunchedEffect(camera.id) {
        // Removes any file left from an earlier camera before starting a new download.
        file.value?.delete()
        file.value = null
        error.value = null
        try {
            // The whole recording is fetched into memory on the IO dispatcher, then written to a
            // cache file. System.nanoTime makes each name unique, so a reopened camera never
            // reuses an old file.
            file.value = withContext(Dispatchers.IO) {
                val bytes = api.openRecording(camera.id, mute = false, save = false)
                val out = File(context.cacheDir, "live-${camera.id}-${System.nanoTime()}.ts")
                out.writeBytes(bytes)
                out
            }
        } catch (e: Exception) {
            error.value = creatorMessage(e)
        }
    }

    SectionPage(camera.name, onClose) {
        Text("🔴 En direct — seul le boîtier lit la caméra. Rien n'est enregistré.", fontSize = 13.sp)
        error.value?.let { message ->
            Text("⚠ $message", color = MaterialTheme.colorScheme.error)
        }
        val path = file.value
        // Nothing is shown for the video until either the file exists or an error is set.
        if (path == null && error.value == null) {
            Text("⏳ Ouverture du flux…")
        }
        if (path != null) {
            val playing = path
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        holder.addCallback(
                            object : SurfaceHolder.Callback {
                                // One MediaPlayer per callback object. It is released when the
                                // surface is destroyed, so it never outlives the view.
                                val player = MediaPlayer()

                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    player.apply {
                                        setAudioAttributes(
                                            AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                                .build(),
                                        )
                                        setDataSource(playing.absolutePath)
                                        setDisplay(holder)
                                        // prepare runs synchronously before start, so the video
                                        // size is known when it is read just below.
                                        prepare()
                                        start()
                                    }
                                    // Le flux a sa taille : fixer le ratio de la surface, pour
                                    // qu'un portrait ne vienne pas occuper la largeur.
                                    if (player.videoWidth > 0) {
                                        holder.setFixedSize(player.videoWidth, player.videoHeight)
                                        // Posted to the main executor so the view's measured width
                                        // is read and its layout params changed on the main
                                        // thread. Example: width 1080 px at density 3 gives 360
                                        // dp; a 1920×1080 stream gives 360*1080/1920 = 202, times
                                        // 3 = 606 px of height.
                                        ctx.mainExecutor.execute {
                                            (ctx.mainLooper).let { _ ->
                                                val view = this@apply
                                                val density = ctx.resources.displayMetrics.density
                                                val widthDp = (view.width / density).toInt()
                                                if (widthDp > 0) {
                                                    view.layoutParams = view.layoutParams.apply {
                                                        height = (
                                                            widthDp *
                                                                player.videoHeight / player.videoWidth
                                                            ) * density.toInt()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Size or format changes after creation are ignored; the player
                                // keeps the first surface setup.
                                override fun surfaceChanged(
                                    holder: SurfaceHolder,
                                    format: Int,
                                    width: Int,
                                    height: Int,
                                ) {
                                }

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    player.release()
                                }
                            },
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(CAMERA_ASPECT_RATIO),
            )
        }
    }
}
