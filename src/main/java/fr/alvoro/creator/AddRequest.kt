package fr.alvoro.creator

/** Une demande d'ajout : le type + un nonce qui distingue deux demandes du même choix. */
data class AddRequest(val choice: AddChoice, val nonce: Int)
