/*
 * Pure helpers that format recording time and reduce amplitudes to normalized waveform bars.
 */
package fr.alvoro.creator

/** Formate la durée écoulée d'un enregistrement : MM:SS, ou H:MM:SS dès l'heure atteinte. */
fun formatElapsed(millis: Long): String {
    // Negative durations clamp to zero; e.g. 3725000 ms gives h=1, m=2, s=5, so "1:02:05".
    val total = (millis.coerceAtLeast(0L)) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Réduit des amplitudes brutes à exactement [bars] barres de 0.05..1 : chaque barre prend la
 * crête de sa tranche, rapportée à la crête globale. Vide → [bars] barres minimales.
 * Chaque tranche contient au moins un échantillon, même s'il y a plus de barres que d'amplitudes.
 */
fun waveformBars(amplitudes: List<Int>, bars: Int): List<Float> {
    if (bars <= 0) return emptyList()
    if (amplitudes.isEmpty()) return List(bars) { 0.05f }
    // A floor of 1 keeps the division below defined when every amplitude is zero.
    val max = amplitudes.max().coerceAtLeast(1)
    return List(bars) { i ->
        val start = amplitudes.size * i / bars
        // With 3 amplitudes and 5 bars, bar 0 takes [0,1) and bar 4 takes [2,3).
        val end = ((i + 1) * amplitudes.size / bars).coerceAtLeast(start + 1).coerceAtMost(amplitudes.size)
        val slice = amplitudes.subList(start.coerceAtMost(amplitudes.size - 1), end)
        (slice.max().toFloat() / max).coerceIn(0.05f, 1f)
    }
}
