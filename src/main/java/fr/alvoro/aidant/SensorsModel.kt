/*
 * Pure helpers that turn the box's rooms and sensors into what the helper's sensor screen shows.
 * They produce room groups, French state, battery, kind and source labels, a pairing countdown,
 * name checks and the edits that are allowed. None of them keeps state; each works only from its
 * arguments.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.BoxSensor

/** Longueur maximale d'un nom donné à la main. */
private const val NAME_MAX = 60

/**
 * Regroupe les capteurs par pièce, dans l'ordre des pièces. Les capteurs sans pièce connue ou
 * sans kind forment un premier groupe « à rattacher » (room null).
 */
fun groupByRoom(rooms: List<BoxRoom>, sensors: List<BoxSensor>): List<RoomGroup> {
    // A sensor is unassigned when it has no room, no kind, or a roomId matching no listed room.
    // Each of these rules also keeps it out of every room group below.
    val unknown = sensors.filter { sensor ->
        sensor.roomId == null || sensor.kind == null || rooms.none { it.id == sensor.roomId }
    }
    // Every room gets a group, even an empty one, in the order of rooms. Sensors without a kind
    // are dropped here, so no sensor appears twice.
    val groups = rooms.map { room ->
        RoomGroup(room, sensors.filter { it.roomId == room.id && it.kind != null })
    }
    // The unassigned group comes first, and only when it holds at least one sensor.
    return if (unknown.isEmpty()) groups else listOf(RoomGroup(null, unknown)) + groups
}

/** Ce que fait le capteur en ce moment, en français simple. */
fun stateLabel(sensor: BoxSensor): String = when {
    // The case order is the priority: disabled beats any pause, and a pause beats the last
    // presence state.
    !sensor.enabled -> "⏸️ Désactivé"
    sensor.pause == "dark" -> "🌙 En pause (trop sombre)"
    sensor.pause == "call" -> "📞 En pause (appel en cours)"
    sensor.pause == "off" -> "⏸️ Caméra arrêtée"
    sensor.state == "present" -> "🟢 Détecté"
    sensor.state == "absent" -> "⚪ Non détecté"
    else -> "❔ Aucun message reçu"
}

/** L'état de la pile, s'il est connu. Sous 20 %, on le dit voyant. */
fun batteryLabel(sensor: BoxSensor): String? {
    val level = sensor.battery ?: return null
    // A level of 19 gets the low-battery icon, while 20 gets the normal one.
    val icon = if (level < 20) "🪫" else "🔋"
    return "$icon $level %"
}

/** Comment le capteur est compris dans le foyer, dit à l'AIDANT. */
fun kindLabel(kind: String?): String = when (kind) {
    "room" -> "Capteur de pièce"
    "action" -> "Capteur d'action"
    else -> "À rattacher"
}

/**
 * L'origine du capteur pour l'AIDANT : « Caméra de la tablette » pour la caméra de la
 * tablette, sinon le modèle du capteur.
 */
fun sourceLabel(sensor: BoxSensor): String? =
    if (sensor.source == "tablet_camera") "Caméra de la tablette" else sensor.model

/**
 * Secondes restantes de la fenêtre d'appairage. 0 quand elle est fermée ou inconnue. On arrondit
 * AU-DESSUS : tant qu'il reste ne serait-ce qu'un instant, on affiche une seconde de plus.
 */
fun pairingSecondsLeft(open: Boolean, until: Long?, now: Long): Int {
    if (!open || until == null) return 0
    // Adding 999 before integer division rounds up: 1001 ms left gives 2, and 1000 ms gives 1. A
    // passed deadline, such as -2000 ms, gives -1, which is clamped to 0.
    return ((until - now + 999) / 1000).toInt().coerceAtLeast(0)
}

/** Vérifie un nom donné à la main. Renvoie le message d'erreur, ou null si c'est bon. */
fun sensorNameProblem(name: String, what: String): String? {
    // Only the trimmed length counts, so surrounding spaces neither make a blank name valid nor
    // count toward the 60-character limit.
    val trimmed = name.trim()
    return if (trimmed.isEmpty() || trimmed.length > NAME_MAX)
        "$what : entre 1 et 60 caractères."
    else null
}

/** Le kind d'un capteur caméra de la tablette ne se change pas. */
fun canChangeKind(sensor: BoxSensor): Boolean = sensor.source != "tablet_camera"

/** On ne retire de la liste que les capteurs ZIGBEE. */
fun canRemove(sensor: BoxSensor): Boolean = sensor.source == "zigbee"
