/*
 * Wraps a JsonHttp client in calls for a box's cameras and sensors. Each method builds an optional
 * JSON body, sends one request with a method and path, and turns the JSON reply into result
 * objects through helpers such as toCameraConfig, toSensor and toDetail. Every id placed in a path
 * goes through enc first. Viewing follows a set order: startCamera returns a session id,
 * cameraHeartbeat keeps that session alive, and stopCamera ends it.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import org.json.JSONArray
import org.json.JSONObject

class CreatorApi(private val http: JsonHttp) : TaskStore {

    // --- cameras ---

    /** Ask the box to discover cameras. */
    suspend fun discoverCameras(): List<DiscoveredCamera> =
        http.request("POST", "/cameras/discover").optJSONArray("cameras")
            ?.let { arr -> List(arr.length()) { arr.getJSONObject(it).toDiscovered() } }
            ?: emptyList()

    /** Fetch the RTSP stream URLs of an ONVIF camera. */
    suspend fun onvifStreams(
        xaddr: String,
        username: String,
        password: String,
    ): OnvifStreams {
        // Empty credentials are left out of the body, so they are not sent as empty strings.
        val body = JSONObject().put("xaddr", xaddr)
        if (username.isNotEmpty()) body.put("username", username)
        if (password.isNotEmpty()) body.put("password", password)
        val out = http.request("POST", "/cameras/onvif", body)
        // getString makes rtspMain required and throws if it is missing; rtspSub becomes null when
        // the key is absent or holds JSON null, because isNull is true in both cases.
        return OnvifStreams(
            rtspMain = out.getString("rtspMain"),
            rtspSub = if (out.isNull("rtspSub")) null else out.optString("rtspSub"),
        )
    }

    /** Add a camera. */
    suspend fun createCamera(form: CameraForm): BoxCameraConfig =
        http.request("POST", "/cameras", form.toJson()).toCameraConfig()

    /**
     * Sends the whole form, serialized the same way as in createCamera.
     */
    suspend fun updateCamera(id: String, form: CameraForm): BoxCameraConfig =
        http.request("PATCH", "/cameras/${enc(id)}", form.toJson()).toCameraConfig()

    suspend fun deleteCamera(id: String) { http.request("DELETE", "/cameras/${enc(id)}") }

    /** Set (full replacement) the accounts allowed to see a camera. */
    suspend fun setCameraAccess(id: String, accountIds: Collection<String>): BoxCameraConfig {
        // An empty collection sends an empty array, which replaces the current list.
        val out = http.request(
            "PUT", "/cameras/${enc(id)}/access",
            JSONObject().put("accountIds", JSONArray(accountIds.toList())),
        )
        return out.toCameraConfig()
    }

    /** Open a viewing session for a camera; returns the session id,
     *  stream URL and token. */
    suspend fun startCamera(id: String): CameraStart {
        // All three fields are read with getString, so a reply missing any of them throws instead
        // of yielding a partial CameraStart.
        val out = http.request("POST", "/cameras/${enc(id)}/view")
        return CameraStart(
            sessionId = out.getString("sessionId"),
            url = out.getString("url"),
            token = out.getString("token"),
        )
    }

    /** Keep a viewing session alive. */
    suspend fun cameraHeartbeat(sessionId: String) {
        http.request("POST", "/cameras/sessions/${enc(sessionId)}/heartbeat")
    }

    /** End a viewing session. */
    suspend fun stopCamera(sessionId: String) {
        // Takes the session id from startCamera, not the camera id.
        http.request("DELETE", "/cameras/sessions/${enc(sessionId)}")
    }

    // --- sensors ---

    suspend fun sensors(): BoxSensors {
        val out = http.request("GET", "/sensors")
        // A reply without a sensors array gives an empty list.
        val sensors = out.optJSONArray("sensors")?.let { arr ->
            List(arr.length()) { arr.getJSONObject(it).toSensor() }
        } ?: emptyList()
        // A missing pairing object falls back to an empty one, so toPairing always gets an object.
        val pairing = out.optJSONObject("pairing") ?: JSONObject()
        return BoxSensors(sensors, pairing.toPairing())
    }

    /** Edit a sensor's name, kind, room and/or enabled state. A non-null
     *  [roomId] moves it there; [detach] takes it out of any room instead. */
    suspend fun updateSensor(
        id: String,
        name: String? = null,
        kind: String? = null,
        roomId: String? = null,
        detach: Boolean = false,
        enabled: Boolean? = null,
    ): BoxSensor {
        // Only non-null arguments become keys; with all defaults the patch is empty.
        val patch = JSONObject()
        name?.let { patch.put("name", it) }
        kind?.let { patch.put("kind", it) }
        when {
            // detach takes priority over roomId and sends an explicit JSON null to clear the room;
            // when neither is set, roomId is omitted.
            detach -> patch.put("roomId", JSONObject.NULL)
            roomId != null -> patch.put("roomId", roomId)
        }
        enabled?.let { patch.put("enabled", it) }
        return http.request("PATCH", "/sensors/${enc(id)}", patch).toSensor()
    }

    /** Forget a sensor. */
    suspend fun removeSensor(id: String) { http.request("DELETE", "/sensors/${enc(id)}") }

    /** A sensor's full detail. */
    suspend fun sensorDetail(id: String): BoxSensorDetail {
        val out = http.request("GET", "/sensors/${enc(id)}/detail")
        return out.toDetail()
    }

}
