/*
 * Stands in for LiveKit's participants (io.livekit.android.room.participant, from
 * io.livekit:livekit-android): an identity, a name and the published tracks by source. The local
 * participant turns its camera and microphone on by publishing a fresh track to its room's other
 * members and off by unpublishing it, and sends them data messages.
 */
package io.livekit.android.room.participant

import fr.alvoro.stubs.LiveKitRooms
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor(identity: Identity?, name: String?) {

    @JvmInline
    value class Identity(val value: String)

    @Volatile
    var identity: Identity? = identity
        internal set

    @Volatile
    var name: String? = name
        internal set

    @Volatile
    private var publications: Map<Track.Source, TrackPublication> = emptyMap()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    internal fun trackPublications(): Map<Track.Source, TrackPublication> = publications

    internal fun setTrack(source: Track.Source, track: Track?) {
        publications = if (track == null) publications - source else publications + (source to TrackPublication(track))
    }

    internal fun clearTracks() {
        publications = emptyMap()
    }
}

class RemoteParticipant internal constructor(identity: Identity, name: String?) : Participant(identity, name)

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled)

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled)

    private fun setEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (enabled == (getTrackPublication(source) != null)) return true
        val track = when {
            !enabled -> null
            source == Track.Source.CAMERA -> LocalVideoTrack("camera")
            else -> Track("microphone")
        }
        LiveKitRooms.publish(room, source, track)
        return true
    }

    suspend fun publishData(data: ByteArray, topic: String? = null) {
        check(room.state == Room.State.CONNECTED) { "not connected" }
        LiveKitRooms.send(room, data, topic)
    }
}
