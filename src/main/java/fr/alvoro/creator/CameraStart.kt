/*
 * Groups a camera session id with its stream URL and token.
 */
package fr.alvoro.creator

data class CameraStart(val sessionId: String, val url: String, val token: String)
