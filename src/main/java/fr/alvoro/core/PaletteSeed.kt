package fr.alvoro.core

/**
 * Graine d'une palette utilisable pour le thème : 13 couleurs codées en `Long`.
 */
class PaletteSeed(
    val primary: Long,
    val onPrimary: Long,
    val container: Long,
    val onContainer: Long,
    val secondary: Long,
    val background: Long,
    val onBackground: Long,
    val surface: Long,
    val onSurface: Long,
    val surfaceVariant: Long,
    val onSurfaceVariant: Long,
    val outline: Long,
    val outlineVariant: Long,
)
