/*
 * Stands in for LiveKit's Room (io.livekit.android.room.Room, from io.livekit:livekit-android):
 * connect reads the room and identity from the token and joins that room in LiveKitRooms, starting
 * the audio routing handler it was created with; disconnect leaves it, unpublishes the local tracks
 * and stops the audio routing. What the other members do reaches it as RoomEvents on events and in
 * remoteParticipants. The URL is not dialled: the rooms live in this JVM.
 */
package io.livekit.android.room

import fr.alvoro.stubs.LiveKitRooms
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

class Room internal constructor(private val audioHandler: AudioSwitchHandler?) {

    enum class State { CONNECTED, DISCONNECTED }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    @Volatile
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set

    val localParticipant = LocalParticipant(this)

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Channel.UNLIMITED)
    val events = EventListenable(flow)

    /** Name of the room joined, null when disconnected. */
    @Volatile
    internal var joined: String? = null
        private set

    private var released = false

    suspend fun connect(url: String, token: String) {
        check(!released) { "room released" }
        check(state == State.DISCONNECTED) { "already connected" }
        val grant = LiveKitRooms.grant(token)
        audioHandler?.start()
        join(grant)
    }

    internal fun join(grant: LiveKitRooms.Grant) {
        localParticipant.identity = Participant.Identity(grant.identity)
        localParticipant.name = grant.name
        joined = grant.room
        LiveKitRooms.join(grant.room, this)
        state = State.CONNECTED
    }

    fun disconnect() {
        val name = joined ?: return
        LiveKitRooms.leave(name, this)
        joined = null
        localParticipant.clearTracks()
        remoteParticipants = emptyMap()
        state = State.DISCONNECTED
        audioHandler?.stop()
    }

    fun release() {
        disconnect()
        released = true
    }

    /** No EGL context exists here, so the renderer needs nothing from the room. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    internal fun peerJoined(peer: Room, announce: Boolean) {
        val id = peer.localParticipant.identity ?: return
        val remote = RemoteParticipant(id, peer.localParticipant.name)
        peer.localParticipant.trackPublications().forEach { (source, pub) -> pub.track?.let { remote.setTrack(source, subscribed(source, it)) } }
        remoteParticipants = remoteParticipants + (id to remote)
        if (announce) flow.tryEmit(RoomEvent.ParticipantConnected(this, remote))
    }

    internal fun peerLeft(peer: Room) {
        val id = peer.localParticipant.identity ?: return
        val remote = remoteParticipants[id] ?: return
        remoteParticipants = remoteParticipants - id
        flow.tryEmit(RoomEvent.ParticipantDisconnected(this, remote))
    }

    internal fun peerTrack(peer: Room, source: Track.Source, track: Track?) {
        val remote = peer.localParticipant.identity?.let { remoteParticipants[it] } ?: return
        remote.getTrackPublication(source)?.track?.let { flow.tryEmit(RoomEvent.TrackUnsubscribed(this, it, remote)) }
        val mine = track?.let { subscribed(source, it) }
        remote.setTrack(source, mine)
        if (mine != null) flow.tryEmit(RoomEvent.TrackSubscribed(this, mine, remote))
    }

    internal fun peerData(peer: Room, data: ByteArray, topic: String?) {
        val remote = peer.localParticipant.identity?.let { remoteParticipants[it] }
        flow.tryEmit(RoomEvent.DataReceived(this, data.copyOf(), remote, topic))
    }

    /** This side's copy of a peer's track. */
    private fun subscribed(source: Track.Source, track: Track): Track =
        if (source == Track.Source.CAMERA) VideoTrack(track.name) else Track(track.name)
}
