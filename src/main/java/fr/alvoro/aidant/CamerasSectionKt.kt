/*
 * Suspends while calling the API's deleteCamera with only the config's id.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.CreatorApi
import androidx.compose.runtime.MutableState
import fr.alvoro.creator.CameraForm
import fr.alvoro.creator.DiscoveredCamera
import fr.alvoro.creator.OnvifStreams
import fr.alvoro.creator.creatorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun deleteCameraConfig(api: CreatorApi, config: BoxCameraConfig) {
    api.deleteCamera(config.id)
}

/*
 * Helpers for a camera form dialog that search the network for cameras, read a chosen camera's
 * stream URLs, and build the CameraForm to send. They share MutableState holders: search fills
 * found, and a successful pick clears it. Each action resets problem before it starts and sets it
 * on failure. When building the form for an existing camera, an empty username or password is sent
 * as null unless clearing was requested. For a new camera, empty values are sent as empty strings.
 * Name and URLs are trimmed but credentials are not.
 */
/** Découverte des caméras du réseau : remplit [found], ou [problem] en cas d'échec. */
internal fun cameraFormDialogSearch(
    discover: (suspend () -> List<DiscoveredCamera>)?,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    problem: MutableState<String?>,
    found: MutableState<List<DiscoveredCamera>?>,
) {
    // Without a discover function, no state is touched and nothing is launched.
    val run = discover ?: return
    searching.value = true
    problem.value = null
    scope.launch {
        try {
            found.value = run()
        } catch (e: Exception) {
            // Any Exception, including coroutine cancellation, ends up as a message here instead
            // of propagating.
            problem.value = creatorMessage(e)
        }
        // Reached after both success and caught failure, so the searching flag always comes down.
        searching.value = false
    }
}

/** Lecture des flux de la caméra choisie : pré-remplit le nom (si vide) et les URL des flux. */
internal fun cameraFormDialogPick(
    readStreams: (suspend (String, String, String) -> OnvifStreams)?,
    scope: CoroutineScope,
    problem: MutableState<String?>,
    username: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    main: MutableState<String>,
    sub: MutableState<String>,
    found: MutableState<List<DiscoveredCamera>?>,
    camera: DiscoveredCamera,
) {
    val read = readStreams ?: return
    problem.value = null
    scope.launch {
        try {
            // Credentials are read when the coroutine runs, so edits made before then are used.
            val streams = read(camera.xaddr, username.value, password.value)
            // A name the user already typed is kept.
            if (name.value.isBlank()) {
                name.value = camera.name
            }
            main.value = streams.rtspMain
            // A camera without a substream leaves the field empty.
            sub.value = streams.rtspSub ?: ""
            // The list is cleared only on success, so it stays available after a failed read.
            found.value = null
        } catch (e: Exception) {
            problem.value = creatorMessage(e)
        }
    }
}

/**
 * Construit le formulaire à envoyer. En édition ([initial] non nul) sans effacement demandé,
 * un identifiant ou un mot de passe vide est transmis comme null.
 */
internal fun cameraFormDialogBuild(
    initial: BoxCameraConfig?,
    name: MutableState<String>,
    roomId: MutableState<String>,
    main: MutableState<String>,
    sub: MutableState<String>,
    clearCredentials: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
): CameraForm = CameraForm(
    name.value.trim(),
    roomId.value,
    main.value.trim(),
    sub.value.trim(),
    if (initial != null && !clearCredentials.value && username.value.isEmpty()) null else username.value,
    if (initial == null || clearCredentials.value || password.value.isNotEmpty()) password.value else null,
)
