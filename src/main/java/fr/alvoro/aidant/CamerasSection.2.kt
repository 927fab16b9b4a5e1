/*
 * Keeps the camera section's UI state in Compose MutableState holders that the caller owns and
 * passes in, with small get and set wrappers that only read or write their value. The refresh
 * function reloads the camera, config and room lists according to the caller's role, and act runs
 * one API action in a coroutine, then refreshes those lists and records the outcome in the error
 * holder. A client must be stored through setApi before act does anything. Every function writes
 * straight into the shared holders, so the UI sees each list as soon as it is set.
 */
package fr.alvoro.aidant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.alvoro.creator.BoxCamera
import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.creatorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun setLoading(loadingDelegate: MutableState<Boolean>, z: Boolean) {
    loadingDelegate.value = z
}

private fun getConnecting(connectingDelegate: MutableState<Boolean>): Boolean =
    connectingDelegate.value

private fun setConnecting(connectingDelegate: MutableState<Boolean>, z: Boolean) {
    connectingDelegate.value = z
}

private fun getError(errorDelegate: MutableState<String?>): String? =
    errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, s: String?) {
    errorDelegate.value = s
}

/**
 * Uses intValue so the counter is read from MutableIntState without boxing.
 */
private fun getReload(reloadDelegate: MutableIntState): Int =
    reloadDelegate.intValue

private fun setReload(reloadDelegate: MutableIntState, i: Int) {
    reloadDelegate.intValue = i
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

private fun setAdding(addingDelegate: MutableState<Boolean>, z: Boolean) {
    addingDelegate.value = z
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
