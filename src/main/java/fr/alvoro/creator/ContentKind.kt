/*
 * Lists the content kinds with their JSON key and French label.
 */
package fr.alvoro.creator

enum class ContentKind(val key: String, val label: String) {
    VIDEO("video", "Vidéo"),
    AUDIO("audio", "Audio"),
    VIDEO_QUESTION("video_question", "Vidéo + question"),
    AUDIO_QUESTION("audio_question", "Audio + question"),
    QUESTION("question", "Question seule");

    /**
     * Only QUESTION needs no media, so VIDEO_QUESTION and AUDIO_QUESTION need both a media and a
     * question.
     */
    val asksQuestion get() = this == VIDEO_QUESTION || this == AUDIO_QUESTION || this == QUESTION
    val needsMedia get() = this != QUESTION

    companion object {
        /** Une clé inconnue retombe sur [QUESTION]. */
        fun from(key: String) = entries.firstOrNull { it.key == key } ?: QUESTION
    }
}

/** Le type de média ("video" ou "audio") que demande [kind] ; null pour une question seule. */
fun mediaKindOrNull(kind: ContentKind): String? = when (kind) {
    ContentKind.VIDEO, ContentKind.VIDEO_QUESTION -> "video"
    ContentKind.AUDIO, ContentKind.AUDIO_QUESTION -> "audio"
    ContentKind.QUESTION -> null
}
