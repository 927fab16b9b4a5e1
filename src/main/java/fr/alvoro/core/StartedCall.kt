package fr.alvoro.core

/** Un appel lancé : son identifiant, sa salle LiveKit et le jeton pour y entrer. */
data class StartedCall(val callId: String, val room: String, val token: String)
