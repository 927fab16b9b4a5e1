package fr.alvoro.creator

/** Result of sending a task. */
sealed interface SubmitResult {
    /** Created or amended: the task as saved. */
    data class Saved(val task: CreatorTask) : SubmitResult

    /** Rejected: [problems] are the reasons, ready to be displayed as-is. */
    data class Invalid(val problems: List<String>) : SubmitResult

    /** The send failed. [keptOnPhone] = the form has been kept on the phone to try again later. */
    data class Failed(val message: String, val keptOnPhone: Boolean = false) : SubmitResult
}
