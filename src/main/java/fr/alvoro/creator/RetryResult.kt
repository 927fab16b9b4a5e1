/*
 * Outcomes of a send retry: only Sent carries the task; the other three carry just a message.
 */
package fr.alvoro.creator

/** Résultat d'une nouvelle tentative d'envoi. */
sealed interface RetryResult {
    data class Sent(val task: CreatorTask) : RetryResult
    /** La tâche reste non envoyée. */
    data class StillUnsent(val message: String) : RetryResult
    data class Rejected(val message: String) : RetryResult
    data class Conflict(val message: String) : RetryResult
}
