/*
 * Shows the signed-in caregiver's camera page. It connects to the box through resolveBoxLink and
 * loads the lists that the account's rights allow, then polls them every five seconds. Picking a
 * camera replaces the whole page with a live player. All state lives in remembered MutableStates
 * inside CamerasSection. Bumping reload reruns the connection effect, and setting watching stops
 * polling and routes to CameraPlayer. Each dialog state opens one dialog, whose save goes through
 * act, which calls the box and then reloads the lists. CameraPlayer shows the camera live through
 * the box's viewing session (see its own comment below).
 */
package fr.alvoro.aidant

import android.content.Context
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
import fr.alvoro.creator.BoxCamera
import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.CAMERA_HEARTBEAT_MS
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.DiscoveredCamera
import fr.alvoro.creator.OnvifStreams
import fr.alvoro.creator.creatorMessage
import fr.alvoro.creator.withSlowNotice
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import fr.alvoro.core.ApiException
import fr.alvoro.core.CallSession
import fr.alvoro.core.VideoView
import fr.alvoro.creator.cameraStartMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.alvoro.creator.CameraForm
import fr.alvoro.creator.problem
import fr.alvoro.core.AidantInfo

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
        if (canWatch) cameras.value = client.cameras().sortedBy { c -> c.name.lowercase() }
        if (canConfigure) {
            configs.value = client.cameraConfigs().sortedBy { c -> c.name.lowercase() }
            rooms.value = client.rooms()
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
                    with(CamerasSectionCardContent(cam, rooms, watching)) { invoke() }
                }
            }
        }

        // Configurer : droit « settings ».
        if (canConfigure) {
            Text("Configurer", style = MaterialTheme.typography.titleMedium)
            configs.value.forEach { cfg ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Sharing needs the manageAidants right on top of settings.
                    CamerasSectionCardContent(cfg, canShare, editing, sharing, removing)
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
            initial = null,
            rooms = rooms.value,
            showPasswordReminder = true,
            discover = discoverFn,
            readStreams = readStreamsFn,
            onDismiss = { adding.value = false },
            onSave = { form ->
                adding.value = false
                act { addCamera(form) }
            },
        )
    }
    // The original cfg is kept, so editCamera gets both the old config and the edited form.
    editing.value?.let { cfg ->
        CameraFormDialog(
            title = "Modifier « ${cfg.name} »",
            initial = cfg,
            rooms = rooms.value,
            showPasswordReminder = false,
            discover = null,
            readStreams = null,
            onDismiss = { editing.value = null },
            onSave = { form ->
                editing.value = null
                act { editCamera(cfg, form) }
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
                    act { deleteCameraConfig(this, cfg) }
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
            config = cfg,
            aidants = others,
            onDismiss = { sharing.value = null },
            onSave = { ids ->
                sharing.value = null
                act { setCameraAccess(cfg.id, ids) }
            },
        )
    }
}

/*
 * Keeps the camera section's UI state in Compose MutableState holders that the caller owns and
 * passes in, with small get and set wrappers that only read or write their value. The refresh
 * function reloads the camera, config and room lists according to the caller's role, and act runs
 * one API action in a coroutine, then refreshes those lists and records the outcome in the error
 * holder. A client must be stored through setApi before act does anything. Every function writes
 * straight into the shared holders, so the UI sees each list as soon as it is set.
 */
/**
 * Returns null until setApi has stored a client, and act treats null as having nothing to run.
 */
private fun getApi(apiDelegate: MutableState<CreatorApi?>): CreatorApi? = apiDelegate.value

internal fun setApi(apiDelegate: MutableState<CreatorApi?>, api: CreatorApi?) {
    apiDelegate.value = api
}

private fun getCameras(camerasDelegate: MutableState<List<BoxCamera>>): List<BoxCamera> =
    camerasDelegate.value

private fun setCameras(camerasDelegate: MutableState<List<BoxCamera>>, list: List<BoxCamera>) {
    camerasDelegate.value = list
}

private fun getConfigs(configsDelegate: MutableState<List<BoxCameraConfig>>): List<BoxCameraConfig> =
    configsDelegate.value

private fun setConfigs(configsDelegate: MutableState<List<BoxCameraConfig>>, list: List<BoxCameraConfig>) {
    configsDelegate.value = list
}

internal fun getRooms(roomsDelegate: MutableState<List<BoxRoom>>): List<BoxRoom> =
    roomsDelegate.value

private fun setRooms(roomsDelegate: MutableState<List<BoxRoom>>, list: List<BoxRoom>) {
    roomsDelegate.value = list
}

private fun getLoading(loadingDelegate: MutableState<Boolean>): Boolean =
    loadingDelegate.value

private fun setLoading(loadingDelegate: MutableState<Boolean>, loading: Boolean) {
    loadingDelegate.value = loading
}

private fun getConnecting(connectingDelegate: MutableState<Boolean>): Boolean =
    connectingDelegate.value

private fun setConnecting(connectingDelegate: MutableState<Boolean>, connecting: Boolean) {
    connectingDelegate.value = connecting
}

private fun getError(errorDelegate: MutableState<String?>): String? =
    errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

/**
 * Uses intValue so the counter is read from MutableIntState without boxing.
 */
private fun getReload(reloadDelegate: MutableIntState): Int =
    reloadDelegate.intValue

private fun setReload(reloadDelegate: MutableIntState, reload: Int) {
    reloadDelegate.intValue = reload
}

private fun getWatching(watchingDelegate: MutableState<BoxCamera?>): BoxCamera? =
    watchingDelegate.value

internal fun setWatching(watchingDelegate: MutableState<BoxCamera?>, camera: BoxCamera?) {
    watchingDelegate.value = camera
}

private fun getEditing(editingDelegate: MutableState<BoxCameraConfig?>): BoxCameraConfig? =
    editingDelegate.value

internal fun setEditing(editingDelegate: MutableState<BoxCameraConfig?>, config: BoxCameraConfig?) {
    editingDelegate.value = config
}

private fun getAdding(addingDelegate: MutableState<Boolean>): Boolean =
    addingDelegate.value

private fun setAdding(addingDelegate: MutableState<Boolean>, adding: Boolean) {
    addingDelegate.value = adding
}

private fun getRemoving(removingDelegate: MutableState<BoxCameraConfig?>): BoxCameraConfig? =
    removingDelegate.value

internal fun setRemoving(removingDelegate: MutableState<BoxCameraConfig?>, config: BoxCameraConfig?) {
    removingDelegate.value = config
}

private fun getSharing(sharingDelegate: MutableState<BoxCameraConfig?>): BoxCameraConfig? =
    sharingDelegate.value

internal fun setSharing(sharingDelegate: MutableState<BoxCameraConfig?>, config: BoxCameraConfig?) {
    sharingDelegate.value = config
}

/** Reloads what the role allows: the watch list for those who watch, the list with its
 *  credentials (plus the rooms) only for those who configure. */
internal suspend fun refresh(
    canWatch: Boolean,
    canConfigure: Boolean,
    cameras: MutableState<List<BoxCamera>>,
    configs: MutableState<List<BoxCameraConfig>>,
    rooms: MutableState<List<BoxRoom>>,
    client: CreatorApi,
) {
    // Without the watch role the camera list keeps its previous value and cameras() is never
    // called.
    if (canWatch) {
        setCameras(cameras, client.cameras())
    }
    // For example, canWatch true with canConfigure false makes exactly one call, cameras(), and
    // leaves configs and rooms untouched.
    if (!canConfigure) return
    // Configs are stored before rooms() is called, so if rooms() throws, the new configs stay set
    // while rooms keep their previous value and the exception reaches the caller.
    setConfigs(configs, client.cameraConfigs())
    setRooms(rooms, client.rooms())
}

/** Runs [block] against the connected client, then refreshes the lists; a failure
 *  lands in the error state, a success clears it. */
private fun act(
    scope: CoroutineScope,
    apiDelegate: MutableState<CreatorApi?>,
    canWatch: Boolean,
    canConfigure: Boolean,
    camerasDelegate: MutableState<List<BoxCamera>>,
    configsDelegate: MutableState<List<BoxCameraConfig>>,
    roomsDelegate: MutableState<List<BoxRoom>>,
    errorDelegate: MutableState<String?>,
    block: suspend (CreatorApi) -> Unit,
) {
    // The client is read once here, before launching, so a client set to null later does not stop
    // this action, and no client means a silent return with the error state left as is.
    val client = getApi(apiDelegate) ?: return
    scope.launch {
        try {
            block(client)
            // Refresh runs only after block finishes without throwing, so the lists show the
            // effect of the action.
            refresh(canWatch, canConfigure, camerasDelegate, configsDelegate, roomsDelegate, client)
            // The error is cleared only once both the action and the refresh have succeeded.
            setError(errorDelegate, null)
        } catch (e: Exception) {
            // A failure in refresh also lands here, even when block itself has already succeeded.
            setError(errorDelegate, creatorMessage(e))
        }
    }
}

/*
 * Shows a live view of one box camera on a section page. An effect keyed on the camera id asks the
 * API to start the camera, creates and connects a CallSession, then sends a heartbeat every eight
 * seconds until it is cancelled or the server answers 404. The page reads the call's state flow to
 * draw the remote video and shows status or error text. Cleanup comes from two places: the
 * effect's finally block ends the server session and disconnects, and the disposable effect
 * disconnects the call held in state.
 */
// Starts the camera, connects the call, keeps a heartbeat going and shows the remote video.
@Composable
private fun CameraPlayer(api: CreatorApi, camera: BoxCamera, onClose: () -> Unit) {
    val context: Context = LocalContext.current
    // Kept in state so the page recomposes and shows video once the call exists.
    var call by remember { mutableStateOf<CallSession?>(null) }
    // A non-null message replaces the waiting text, and it is cleared once connect returns.
    var message by remember { mutableStateOf<String?>("⏳ Ouverture de la caméra…") }
    var failed by remember { mutableStateOf(false) }

    // A new camera id cancels this coroutine, which runs the cleanup in finally before the effect
    // restarts.
    LaunchedEffect(camera.id) {
        // Declared outside try so that finally can clean up whatever was created before a failure.
        var sessionId: String? = null
        var live: CallSession? = null
        try {
            val start = api.startCamera(camera.id)
            sessionId = start.sessionId
            live = CallSession(context)
            call = live
            live.connect(start.url, start.token)
            message = null
            while (isActive) {
                // The first heartbeat goes out only eight seconds after connecting.
                delay(CAMERA_HEARTBEAT_MS)
                try {
                    api.cameraHeartbeat(start.sessionId)
                } catch (e: ApiException) {
                    // A missing session ends the stream; other heartbeat errors are ignored.
                    if (e.code == 404) throw e
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not shown as a failure.
            throw e
        } catch (e: Exception) {
            failed = true
            message = if (e is ApiException) cameraStartMessage(e) else creatorMessage(e)
        } finally {
            // NonCancellable lets the suspending end-session call finish while the scope is
            // cancelled.
            withContext(NonCancellable) { closeCameraPlayer(sessionId, live, api) }
        }
    }

    DisposableEffect(Unit) {
        // Reading the delegated state gives the call current when the composable leaves, not the
        // one at first composition.
        onDispose { disposeCameraPlayer(call) }
    }

    SectionPage("📹 " + camera.name, onClose) {
        // Null until a call exists; otherwise it collects the call's state flow.
        val state = call?.state?.collectAsState()?.value
        val room = call?.room
        if (room != null && state?.remoteVideo != null) {
            VideoView(room, state.remoteVideo, Modifier.fillMaxWidth().aspectRatio(CAMERA_ASPECT_RATIO))
        }
        message?.let {
            Text(
                if (failed) "⚠ $it" else it,
                color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
        // Shown only after a successful connect while no remote video has arrived yet.
        if (!failed && message == null && state?.remoteVideo == null) {
            Text("⏳ En attente de l'image…")
        }
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
            Text(if (failed) "Retour" else "Fermer")
        }
        Text(
            "La tablette de la pièce affiche que tu regardes. Rien n'est enregistré.",
            fontSize = 12.sp,
        )
    }
}

private suspend fun closeCameraPlayer(sessionId: String?, call: CallSession?, api: CreatorApi) {
    // Ending the session is best effort, and its errors are swallowed so that the disconnect still
    // runs.
    sessionId?.let { try { api.stopCamera(it) } catch (_: Exception) {} }
    call?.close()
}

private fun disposeCameraPlayer(call: CallSession?) {
    call?.close()
}

/*
 * Shows a dialog for adding or editing one camera, and keeps every field in remembered Compose
 * state. That state is seeded once from the camera being edited, while the credential fields
 * always start empty. When a discovery function is supplied, a button runs it through
 * cameraFormDialogSearch, and each camera found becomes a button that passes the chosen entry,
 * readStreams and the field holders to cameraFormDialogPick, so the results flow back into the
 * same state. Saving builds a CameraForm from the
 * current fields and checks it with problem. It calls onSave only when no message comes back;
 * otherwise the message appears in red and the dialog stays open.
 */
/** Le formulaire d'une caméra : nom, pièce, flux RTSP et identifiants, avec une recherche ONVIF
 *  sur le réseau quand [discover] est fourni. */
@Composable
private fun CameraFormDialog(
    title: String,
    initial: BoxCameraConfig?,
    rooms: List<BoxRoom>,
    showPasswordReminder: Boolean,
    discover: (suspend () -> List<DiscoveredCamera>)?,
    readStreams: (suspend (address: String, username: String, password: String) -> OnvifStreams)?,
    onDismiss: () -> Unit,
    onSave: (CameraForm) -> Unit,
) {
    // Coroutines started by search and pick run in this scope, which Compose cancels when the
    // dialog leaves composition, so a slow network call does not outlive the dialog.
    val scope = rememberCoroutineScope()
    // Ce qu'on a trouvé sur le réseau, et l'avancement de la recherche.
    val foundState = remember { mutableStateOf<List<DiscoveredCamera>?>(null) }
    val found by foundState
    // True while a search is running; it disables the search button and selects that button's
    // label.
    val searchingState = remember { mutableStateOf(false) }
    val searching by searchingState
    // Because remember has no key, these values are read from initial only on first composition,
    // and a different initial passed while the dialog is open does not reset them.
    val nameState = remember { mutableStateOf(initial?.name ?: "") }
    var name by nameState
    // Example: editing a camera whose roomId is "salon" keeps "salon"; a new camera with rooms
    // [cuisine, salon] preselects cuisine; with no rooms it falls back to "" and no radio button
    // is checked.
    val roomIdState = remember { mutableStateOf(initial?.roomId ?: rooms.firstOrNull()?.id ?: "") }
    var roomId by roomIdState
    val mainState = remember { mutableStateOf(initial?.address ?: "") }
    var main by mainState
    val subState = remember { mutableStateOf(initial?.addressSub ?: "") }
    var sub by subState
    // Credentials always start empty, even when editing, and nothing from initial is written into
    // them, so stored values are never shown.
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Can only be changed through the checkbox below, which appears only for an edited camera that
    // already has credentials; its value goes to cameraFormDialogBuild.
    val clearCredentialsState = remember { mutableStateOf(false) }
    var clearCredentials by clearCredentialsState
    // Holds the last message set by search, pick or save validation, and stays visible until one
    // of them replaces it.
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The caller decides whether this factory-password warning appears at the top of
                // the form.
                if (showPasswordReminder) {
                    Text(
                        "🔐 Pense à changer le mot de passe par défaut de la caméra " +
                            "(admin / admin, 12345…) avant de l'ajouter : une caméra gardée avec " +
                            "son mot de passe d'usine peut être regardée par n'importe qui sur le " +
                            "réseau.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }

                // La recherche sur le réseau n'est proposée que si on sait la faire.
                if (discover != null) {
                    // Being disabled while searching keeps a second tap from starting another
                    // search; cameraFormDialogSearch gets the holders of searching, problem and found.
                    OutlinedButton(
                        enabled = !searching,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            cameraFormDialogSearch(discover, scope, searchingState, problemState, foundState)
                        },
                        content = searchButtonLabel(searching),
                    )

                    // null means no search has completed yet, so nothing is drawn; an empty list
                    // means a search ran and found nothing.
                    found?.let { list ->
                        if (list.isEmpty()) {
                            Text("Aucune caméra ONVIF trouvée : saisis l'adresse à la main.", fontSize = 12.sp)
                        }
                        // Each entry hands cameraFormDialogPick the chosen camera, readStreams and the
                        // holders of the credentials, name, both stream fields and the found list, so
                        // one tap can fill the form and change the list.
                        list.forEach { camera ->
                            TextButton(
                                onClick = {
                                    cameraFormDialogPick(
                                        readStreams, scope, problemState, usernameState,
                                        passwordState, nameState, mainState, subState,
                                        foundState, camera,
                                    )
                                },
                                content = cameraButtonLabel(camera),
                            )
                        }
                        // Shown only when at least one camera is listed; the credential fields it
                        // refers to are rendered further down the column.
                        if (list.isNotEmpty()) {
                            Text(
                                "Saisis l'identifiant et le mot de passe plus bas avant de choisir, " +
                                    "si la caméra en demande.",
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nom affiché") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                Text("Pièce", style = MaterialTheme.typography.titleSmall)
                // One radio button per room, checked by comparing ids, so a roomId that matches no
                // room leaves all of them unchecked.
                rooms.forEach { room ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = roomId == room.id, onClick = { roomId = room.id })
                        // Rooms with a non-null tabletId get a pager marker after their name.
                        Text(room.name + if (room.tabletId != null) "  📟" else "")
                    }
                }

                OutlinedTextField(
                    value = main,
                    onValueChange = { main = it },
                    label = { Text("Flux de qualité (RTSP)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = sub,
                    onValueChange = { sub = it },
                    label = { Text("Flux d'aperçu, plus léger (RTSP, facultatif)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                // The label comes from an extension called on initial, which may be null for a new
                // camera.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = initial.usernameLabel(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // PasswordVisualTransformation only masks what is displayed; the state still holds
                // the typed text as is.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = initial.passwordLabel(),
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The null check lets the compiler smart-cast initial, so hasCredentials is read
                // only when editing.
                if (initial != null && initial.hasCredentials) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = clearCredentials,
                            onCheckedChange = { clearCredentials = it },
                        )
                        Text("Effacer l'identifiant et le mot de passe", fontSize = 13.sp)
                    }
                }
                Text(
                    "Les identifiants restent chiffrés sur le boîtier et ne sont plus jamais " +
                        "affichés. L'adresse doit être celle d'un appareil de la maison.",
                    fontSize = 12.sp,
                )
                // When Enregistrer is pressed, a CameraForm is built from initial and the current
                // fields; if problem(form) returns a message, it is stored here and the click
                // handler returns before onSave.
                problem?.let {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val form = cameraFormDialogBuild(
                        initial, nameState, roomIdState, mainState, subState, clearCredentialsState,
                        usernameState, passwordState,
                    )
                    form.problem()?.let { problem = it; return@Button }
                    onSave(form)
                },
                content = { Text("Enregistrer") },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Annuler") })
        },
    )
}

// Libellés du formulaire : le bouton de recherche, chaque caméra trouvée, et les identifiants
// (en modification, un champ laissé vide garde la valeur enregistrée).
private fun searchButtonLabel(searching: Boolean): @Composable RowScope.() -> Unit = {
    Text(if (searching) "⏳ Recherche sur le réseau…" else "🔎 Chercher les caméras du réseau")
}

private fun cameraButtonLabel(camera: DiscoveredCamera): @Composable RowScope.() -> Unit = {
    Text(listOf(camera.name, camera.address).filter { it.isNotBlank() }.joinToString(" · "))
}

private fun BoxCameraConfig?.usernameLabel(): @Composable () -> Unit = {
    Text(if (this != null) "Identifiant de la caméra (vide : inchangé)" else "Identifiant de la caméra")
}

private fun BoxCameraConfig?.passwordLabel(): @Composable () -> Unit = {
    Text(if (this != null) "Mot de passe de la caméra (vide : inchangé)" else "Mot de passe de la caméra")
}

/*
 * Shows a dialog for choosing which other aidants may see one box camera. It copies the camera's
 * current access set into local state, adds or removes aidant ids as checkboxes change, and passes
 * the final set to onSave only when the confirm button is pressed. Dismissing or cancelling drops
 * the edits.
 */
@Composable
private fun CameraAccessDialog(
    config: BoxCameraConfig,
    aidants: List<AidantInfo>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit
) {
    // Edits go to this local copy, so config.access itself is never changed here.
    val chosen = remember { mutableStateOf(config.access) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(chosen.value) }) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Qui voit « ${config.name} » ?") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // With no aidants, only this message and the footnote below appear.
                if (aidants.isEmpty()) Text("Aucun autre aidant.")
                aidants.forEach { aidant ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = aidant.id in chosen.value,
                            onCheckedChange = { on ->
                                chosen.value = if (on) chosen.value + aidant.id else chosen.value - aidant.id
                            }
                        )
                        Text(aidant.displayName)
                    }
                }
                // This note is only informational; the dialog does not check that right.
                Text(
                    "Un aidant sans le droit « Voir les caméras » ne verra rien, même coché.",
                    fontSize = 12.sp
                )
            }
        }
    )
}


