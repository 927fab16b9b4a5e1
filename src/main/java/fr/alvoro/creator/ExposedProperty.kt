package fr.alvoro.creator

/**
 * Une propriété exposée par un appareil.
 */
data class ExposedProperty(
    /** Nom de la propriété. */
    val property: String,
    /** Type de la propriété (null si non typée). */
    val type: String?,
    /** Droits d'accès à la propriété. */
    val access: List<String>,
    val unit: String?,
    val description: String?,
    /** Valeurs autorisées pour un enum. */
    val values: List<String>?,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val valueOn: String? = null,
    val valueOff: String? = null,
    /** Propriété qui intervient dans la détection. */
    val affectsDetection: Boolean = false,
)
