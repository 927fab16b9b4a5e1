/*
 * Wraps one LiveKit room for a call, with its audio routing, a published call state and camera and
 * microphone controls, and disposes of it all in close. Every room event rebuilds the state
 * snapshot on the main dispatcher, and each control method rebuilds it again after acting. A data
 * message on the bye topic sets a flag that every later snapshot carries.
 */
package fr.alvoro.core

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Métier commun appelant/appelé : un [io.livekit.android.room.Room] LiveKit, son routage
 * audio ([AudioSwitchHandler] : speaker/écouteurs/Bluetooth adaptatif), l'état de l'appel et
 * la commande bouton (caméra on/off/redémarrer, bascule frontale/arrière).
 *
 * Pas un ViewModel : une classe plate jetable, fermée par [close].
 */
class CallSession(context: Context) {

    /** Passe à vrai quand le pair a publié un message sur le topic `bye`. */
    @JvmField
    internal var peerSaidBye = false

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * state writes on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Ordre de préférence du routage audio : casque Bluetooth > écouteurs filaires >
     *  haut-parleur > écouteur du téléphone. */
    private val audioHandler =
        AudioSwitchHandler(appContext).apply {
            // AudioSwitch takes the first available device in this order, so a Bluetooth headset
            // that connects takes over from the speaker.
            preferredDeviceList =
                listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Speakerphone::class.java,
                    AudioDevice.Earpiece::class.java,
                )
        }

    /**
     * Passing the handler through the overrides makes the room's audio use the routing order
     * above.
     */
    val room: Room = LiveKit.create(
        appContext = appContext,
        overrides = LiveKitOverrides(audioOptions = AudioOptions(audioHandler = audioHandler)),
    )

    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Properties initialize in declaration order, so this block runs before _frontCamera exists;
     * refresh must not read it.
     */
    init {
        scope.launch {
            room.events.collect { event ->
                if (event is RoomEvent.DataReceived && event.topic == BYE_TOPIC) {
                    peerSaidBye = true
                }
                refresh()
            }
        }
    }

    private val _frontCamera = MutableStateFlow(true)
    val frontCamera: StateFlow<Boolean> = _frontCamera.asStateFlow()

    /** Reconstruit l'état publié à partir de la room. */
    internal fun refresh() {
        // Participants with a null identity are left out of the list, and the remote video is the
        // camera track of the first remote participant that has one, or null.
        _state.value = CallState(
            room.state,
            // Identity (value class inline) vers String à la frontière.
            room.remoteParticipants.values.mapNotNull {
                it.identity?.value
            },
            room.remoteParticipants.values
                .firstNotNullOfOrNull { it.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack },
            room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack,
            peerSaidBye,
        )
    }

    suspend fun connect(url: String, token: String) {
        room.connect(url, token)
        // Refreshing here publishes the new room state without waiting for the next room event.
        refresh()
    }

    suspend fun setMedia(enabled: Boolean) {
        // If enabling the camera throws, the microphone and the state are left unchanged.
        room.localParticipant.setCameraEnabled(enabled)
        room.localParticipant.setMicrophoneEnabled(enabled)
        refresh()
    }

    /**
     * Ouvre une capture caméra *fraîche* : désactivation + réactivation de la caméra puis du
     * micro. Un échec de la désactivation est ignoré ; la réactivation, elle, propage son
     * erreur. Le cycle retourne sur la caméra frontale.
     */
    suspend fun restartMedia() {
        with(room.localParticipant) {
            runCatching { setCameraEnabled(false) }
            setCameraEnabled(true)
            runCatching { setMicrophoneEnabled(false) }
            setMicrophoneEnabled(true)
        }
        _frontCamera.value = true
        refresh()
    }

    /**
     * Does nothing when no local camera track is published; the flag then stays as it was.
     */
    fun switchCamera() {
        val track = room.localParticipant
            .getTrackPublication(Track.Source.CAMERA)
            ?.track as? LocalVideoTrack ?: return
        track.switchCamera()
        // The flag assumes every switch alternates between exactly two cameras.
        _frontCamera.value = !_frontCamera.value
    }

    suspend fun sendBye() {
        // A failed publish is swallowed, but the delay still runs, so callers always wait
        // BYE_FLUSH_MS.
        runCatching { room.localParticipant.publishData(BYE_TOPIC.toByteArray(), topic = BYE_TOPIC) }
        // Laisse partir le paquet avant qu'une déconnexion immédiate ne ferme le transport.
        delay(BYE_FLUSH_MS)
    }

    fun close() {
        // Cancelling first stops the event collector from calling refresh on a room that is being
        // torn down; each later step has its own runCatching, so a failed disconnect still lets
        // release run.
        scope.cancel()
        runCatching { room.disconnect() }
        runCatching { room.release() }
    }
}

/**
 * Used both as the topic and as the payload bytes.
 */
private const val BYE_TOPIC = "bye"

/** Délai laissé au dernier paquet avant la déconnexion. */
private const val BYE_FLUSH_MS = 250L
