package fr.alvoro.creator

// Problème de validation d'une étape : le champ concerné et son message.
data class StepProblem(
    val field: FormField,
    val message: String
)
