/*
 * Lists the screens of the box-replacement wizard, one value per step.
 */
package fr.alvoro.aidant

/**
 * Une étape de l'assistant « Remplacer le boîtier ».
 */
enum class ReplaceStep {
    INTRO,
    LABEL,
    PASSWORD,
    REPLACED,
    RESTORE,
    RESTORED,
    NO_BACKUP
}
