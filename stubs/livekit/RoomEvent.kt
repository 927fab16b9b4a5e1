/*
 * Stands in for LiveKit's room events (io.livekit.android.events, from io.livekit:livekit-android):
 * what the other members of a room did, delivered through the room's events and read with collect.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent(room)
}

class EventListenable<T> internal constructor(internal val flow: SharedFlow<T>)

/** Runs [action] for each event until the calling coroutine is cancelled. */
suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
