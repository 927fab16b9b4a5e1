/*
 * Stands in for the LiveKit server (the SFU) that calls and box camera views join: rooms live in
 * this JVM, keyed by the room name that the access token names. The tokens are the ones the server
 * stand-in issues (liveKitToken in stubs/server/Json.kt): a JWT whose payload carries the identity
 * in `sub`, the display name in `name` and the room in `video.room`. One that is expired or does not
 * grant roomJoin is refused; the signature is not checked, as the apps never check it either. The
 * members of a room see each other join and leave, see each other's published tracks and receive
 * each other's data messages. A second join under the same identity replaces the first, as on the
 * real server. publishCamera puts a box camera into a room as a participant with a camera track,
 * and leave takes any participant out, for the box stand-in to call around a camera view. answer
 * plays the called device of a call: it joins with its camera and microphone, and leaves when the
 * caller says bye or leaves.
 */
package fr.alvoro.stubs

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

object LiveKitRooms {
    private val rooms = HashMap<String, MutableList<Room>>()

    /** What a token allows: [identity] (shown as [name]) may join [room]. */
    internal class Grant(val room: String, val identity: String, val name: String)

    internal fun grant(token: String): Grant {
        val parts = token.split('.')
        require(parts.size == 3) { "invalid token" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        require(claims.optLong("exp", Long.MAX_VALUE) * 1000 > System.currentTimeMillis()) { "token expired" }
        val video = claims.getJSONObject("video")
        require(video.optBoolean("roomJoin")) { "token does not allow joining" }
        val identity = claims.getString("sub")
        return Grant(video.getString("room"), identity, claims.optString("name", identity))
    }

    /** Adds [room]'s local participant to [name]: it learns who is there, the others learn of it. */
    internal fun join(name: String, room: Room) = synchronized(this) {
        rooms[name]?.firstOrNull { it.localParticipant.identity == room.localParticipant.identity }?.disconnect()
        val members = rooms.getOrPut(name) { mutableListOf() }
        members.forEach { peer ->
            room.peerJoined(peer, announce = false)
            peer.peerJoined(room, announce = true)
        }
        members += room
    }

    internal fun leave(name: String, room: Room) = synchronized(this) {
        val members = rooms[name] ?: return
        if (!members.remove(room)) return
        if (members.isEmpty()) rooms.remove(name)
        members.forEach { it.peerLeft(room) }
    }

    /** Publishes [track] under [source] for [room]'s local participant, or unpublishes it when null. */
    internal fun publish(room: Room, source: Track.Source, track: Track?) = synchronized(this) {
        room.localParticipant.setTrack(source, track)
        others(room).forEach { it.peerTrack(room, source, track) }
    }

    internal fun send(room: Room, data: ByteArray, topic: String?) = synchronized(this) {
        others(room).forEach { it.peerData(room, data, topic) }
    }

    private fun others(room: Room): List<Room> = room.joined?.let { rooms[it] }.orEmpty().filter { it !== room }

    /** Joins a camera to [room] under [identity] and publishes its video, as the box does for a view. */
    fun publishCamera(room: String, identity: String) {
        val camera = Room(null)
        camera.join(Grant(room, identity, identity))
        publish(camera, Track.Source.CAMERA, LocalVideoTrack(identity))
    }

    /**
     * Joins the room that [token] names as the called device, with its camera and microphone on;
     * when the caller says bye or leaves, the device leaves too and [hungUp] runs.
     */
    fun answer(token: String, hungUp: () -> Unit) {
        val device = Room(null)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            device.events.collect { e ->
                if ((e is RoomEvent.DataReceived && e.topic == "bye") || e is RoomEvent.ParticipantDisconnected) {
                    device.disconnect()
                    hungUp()
                    scope.cancel()
                }
            }
        }
        device.join(grant(token))
        publish(device, Track.Source.CAMERA, LocalVideoTrack("camera"))
        publish(device, Track.Source.MICROPHONE, Track("microphone"))
    }

    /** Takes the participant [identity] out of [room], if it is there. */
    fun leave(room: String, identity: String) {
        synchronized(this) { rooms[room]?.firstOrNull { it.localParticipant.identity?.value == identity } }?.disconnect()
    }
}
