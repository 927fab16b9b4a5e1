/*
 * Converts the box's camera JSON into BoxCamera, DiscoveredCamera and BoxCameraConfig, builds the
 * JSON body for a CameraForm, and turns form and start failures into French user messages.
 * problem() and toJson() are separate, so a caller should check that problem() returns null before
 * sending the body. Missing optional keys fall back to empty strings or false, while a missing id
 * or xaddr makes getString throw JSONException.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException
import org.json.JSONObject

internal const val CAMERA_HEARTBEAT_MS = 8_000L

internal const val CAMERA_DEFAULT_PASSWORD_REMINDER =
    "Pense à changer le mot de passe par défaut de la caméra (admin / admin, 12345…) avant de " +
        "l'ajouter : une caméra gardée avec son mot de passe d'usine peut être regardée par " +
        "n'importe qui sur le réseau."

/**
 * id is required and getString throws when it is missing, while absent name and roomId become
 * empty strings.
 */
internal fun JSONObject.toCamera() = BoxCamera(
    id = getString("id"),
    name = optString("name"),
    roomId = optString("roomId"),
    busyBy = stringOrNull("busyBy"),
)

internal fun JSONObject.toDiscovered() = DiscoveredCamera(
    name = optString("name"),
    address = optString("address"),
    xaddr = getString("xaddr"),
)

/**
 * A missing access array gives an empty set, and duplicate entries collapse, so ["a","a","b"]
 * becomes {a, b}.
 */
internal fun JSONObject.toCameraConfig() = BoxCameraConfig(
    id = getString("id"),
    name = optString("name"),
    roomId = optString("roomId"),
    address = optString("address"),
    addressSub = stringOrNull("addressSub"),
    hasCredentials = optBoolean("hasCredentials"),
    access = optJSONArray("access")
        ?.let { array -> List(array.length()) { array.getString(it) } }
        ?.toSet()
        ?: emptySet(),
)

internal fun CameraForm.toJson() = JSONObject().apply {
    put("name", name)
    put("roomId", roomId)
    put("rtspMain", rtspMain)
    // Un champ vide est envoyé comme null JSON ; un champ absent n'est pas envoyé.
    rtspSub?.let { put("rtspSub", it.ifBlank { JSONObject.NULL }) }
    // username and password use ifEmpty, not ifBlank, so a value of only spaces is sent as is,
    // while a blank rtspSub is sent as null.
    username?.let { put("username", it.ifEmpty { JSONObject.NULL }) }
    password?.let { put("password", it.ifEmpty { JSONObject.NULL }) }
}

/** Renvoie le premier problème du formulaire, ou null s'il est valide. */
internal fun CameraForm.problem(): String? = when {
    name.isBlank() -> "Donne un nom à la caméra."
    roomId.isBlank() -> "Choisis la pièce où se trouve la caméra."
    !rtspMain.trim().lowercase().let { it.startsWith("rtsp://") || it.startsWith("rtsps://") } ->
        "L'adresse du flux commence par rtsp://"
    rtspMain.substringAfter("://").substringBefore('/').contains('@') ->
        "Ne mets pas l'identifiant et le mot de passe dans l'adresse : saisis-les dans leurs champs."
    rtspSub?.isNotBlank() == true &&
        !rtspSub.trim().lowercase().startsWith("rtsp") ->
        "L'adresse du flux secondaire commence par rtsp://"
    else -> null
}

/** Message à afficher quand l'ouverture de la caméra échoue, selon le code d'erreur. */
internal fun cameraStartMessage(error: ApiException) = when (error.errorCode) {
    "busy" -> error.body?.optJSONObject("details")?.optString("busyBy")
        ?.takeIf { it.isNotBlank() }
        ?.let { "$it regarde déjà cette caméra." }
        ?: "Cette caméra est déjà regardée."
    "unavailable" ->
        "La caméra ne répond pas. Vérifie qu'elle est allumée et branchée au réseau de la maison."
    "not_found" -> "Cette caméra n'est plus disponible pour toi."
    else -> error.message ?: "Impossible d'ouvrir la caméra."
}
