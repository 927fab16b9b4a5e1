/*
 * One tablet entry built by WaitingRoomView.parse, whose label defaults to the id.
 */
package fr.alvoro.core

data class WaitingTablet(
    val id: String,
    val label: String,
    val online: Boolean,
    val inCall: Boolean,
)
