package fr.alvoro.creator

/**
 * Resultat d'une proposition : [draft] est l'ebauche proposee, [note] un commentaire eventuel.
 * En modification, [existing] porte la tache de depart et [draft] sa version modifiee.
 */
data class DraftProposal(
    val draft: TaskDraft,
    val note: String? = null,
    val existing: CreatorTask? = null,
)
