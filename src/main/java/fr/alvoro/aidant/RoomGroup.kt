package fr.alvoro.aidant

import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.BoxSensor

/**
 * Les capteurs regroupés par pièce, pour l'affichage : room null = « à rattacher ».
 */
data class RoomGroup(val room: BoxRoom?, val sensors: List<BoxSensor>)
