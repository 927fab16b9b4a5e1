/*
 * Builds the French text shown for a sensor action in the editor: a readable signal age, and a
 * summary line joining name, last signal, battery and disabled state.
 */
package fr.alvoro.creator

/** Âge lisible d'un signal. */
fun signalAge(nowMs: Long, atMs: Long): String {
    // Clamped at zero, so a timestamp ahead of now reads as "à l'instant"; e.g. 7,200,000 ms gives
    // "il y a 2 h".
    val delta = (nowMs - atMs).coerceAtLeast(0)
    return when {
        delta < MINUTE_MS -> "à l'instant"
        delta < HOUR_MS -> "il y a ${delta / MINUTE_MS} min"
        delta < DAY_MS -> "il y a ${delta / HOUR_MS} h"
        else -> "il y a ${delta / DAY_MS} j"
    }
}

/** Ligne d'info de l'éditeur pour une action capteur. Toujours affichable :
 * "aucun signal reçu" est une information, pas un motif de se taire. */
fun sensorInfoLine(schedule: Schedule.Sensor, sensor: BoxSensor?, nowMs: Long): String {
    if (sensor == null) return "Capteur introuvable (retiré ou pas encore lu)"
    val last = sensor.lastSeen
    val parts = buildList {
        // Falls back to the id when the name is blank.
        add(sensor.name.ifBlank { sensor.id })
        add(last?.let { "dernier signal ${signalAge(nowMs, it)}" } ?: "aucun signal reçu")
        sensor.battery?.let { add("pile ${it} %") }
        if (!sensor.enabled) add("capteur désactivé")
    }
    return parts.joinToString(" · ")
}

private const val MINUTE_MS = 60_000L
private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L
