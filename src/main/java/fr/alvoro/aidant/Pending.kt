package fr.alvoro.aidant

import fr.alvoro.creator.CreatorApi

/**
 * Action en attente : [title] et [message] la décrivent, [run] l'exécute contre le
 * boîtier et rend un texte de résultat.
 */
internal class Pending(val title: String, val message: String, val run: suspend (CreatorApi) -> String)
