/*
 * Immutable snapshot of a call's connection state, remote identities, video tracks and whether the
 * peer ended it.
 */
package fr.alvoro.core

import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/** État de l'appel. */
data class CallState(
    val connection: Room.State = Room.State.DISCONNECTED,
    val remoteIdentities: List<String> = emptyList(),
    val remoteVideo: VideoTrack? = null,
    val localVideo: VideoTrack? = null,
    val peerSaidBye: Boolean = false,
) {
    /**
     * True if any remote identity starts with "aidant-"; an empty list gives false.
     */
    val hasAidant: Boolean get() = remoteIdentities.any { it.startsWith("aidant-") }
}
