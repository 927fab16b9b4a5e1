/*
 * Wraps the Box's JSON HTTP endpoints for the creator console. Each suspend method sends one
 * request through the shared `http` client and maps the JSON it gets back into Box value objects
 * or an integer map. List readers fall back to defaults for missing optional fields, but a row
 * without "id" throws. Settings and the question prompt share `/settings`, so saving the prompt is
 * a partial PUT to the same resource.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Client HTTP de la console de création vers la Box.
 */
class CreatorApi(boxUrl: String, private val token: String) : TaskStore {

    /**
     * BOX_PATIENCE_MS is 8000 ms, so 8 seconds, and applies to every ordinary call below.
     */
    private val http = JsonHttp(boxUrl, token, 5, 20, BOX_PATIENCE_MS)

    /**
     * Lecture dont la Box a le droit de mettre du temps à répondre : on laisse
     * jusqu'à 10 minutes plutôt que de couper et de croire à un échec alors que
     * la Box travaille encore.
     */
    private val longHttp = JsonHttp(boxUrl, token, 5, LONG_READ_SECONDS)

    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    // --- Aidants --------------------------------------------------------------

    /** Aidants, avec le droit d'être alertés. */
    suspend fun aidants(): List<BoxAidant> {
        val array = http.requestArray("GET", "/aidants")
        // An empty array gives an empty list. One row lacking "id" makes getString throw, which
        // fails the whole call instead of skipping that aidant.
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            BoxAidant(
                id = row.getString("id"),
                displayName = row.optString("displayName"),
                canBeAlerted = row.optBoolean("canBeAlerted"),
            )
        }
    }

    // --- Réglages -------------------------------------------------------------

    /** Réglages tels que la Box les conserve. */
    suspend fun settings(): Map<String, Int> =
        http.request("GET", "/settings").toIntMap()

    /** Enregistre des réglages. Renvoie l'état réellement retenu. */
    suspend fun saveSettings(changes: Map<String, Int>): Map<String, Int> {
        // Each entry is copied into a JSON object, so an empty map sends "{}" and only the listed
        // keys are put.
        val body = JSONObject().apply { changes.forEach { (key, value) -> put(key, value) } }
        return http.request("PUT", "/settings", body).toIntMap()
    }

    /**
     * Texte de la question posée : il faut répondre par oui ou par non, ou
     * cliquer sur un bouton. Texte par défaut si la Box ne le donne pas.
     */
    suspend fun questionPrompt(): String {
        // Reads the raw object instead of calling settings(), because that returns Map<String,
        // Int> and cannot carry the prompt text.
        val settings = http.request("GET", "/settings")
        return settings.optString(
            "questionPrompt",
            "Réponds par oui ou par non, ou clique sur un bouton.",
        )
    }

    /** Enregistre ce texte. Renvoie celui que la Box a réellement retenu. */
    suspend fun saveQuestionPrompt(text: String): String {
        val body = JSONObject().put("questionPrompt", text)
        val answer = http.request("PUT", "/settings", body)
        // If the answer omits "questionPrompt", the text that was sent is returned as though the
        // Box kept it.
        return answer.optString("questionPrompt", text)
    }

    // --- Pièces et capteurs ---------------------------------------------------

    /** Pièces, avec leur nombre de capteurs. */
    suspend fun rooms(): List<BoxRoom> {
        val array = http.requestArray("GET", "/rooms")
        // Same rule as aidants(): tabletId stays nullable for rooms without a tablet, and a
        // missing sensorCount becomes 0.
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            BoxRoom(
                id = row.getString("id"),
                name = row.optString("name"),
                tabletId = row.optStringOrNull("tabletId"),
                sensorCount = row.optInt("sensorCount"),
            )
        }
    }

    /** Crée une pièce. */
    suspend fun createRoom(name: String): BoxRoom {
        // Builds BoxRoom with the same mapping as rooms(), so both must change together when
        // BoxRoom gains a field.
        val row = http.request("POST", "/rooms", JSONObject().put("name", name))
        return BoxRoom(
            id = row.getString("id"),
            name = row.optString("name"),
            tabletId = row.optStringOrNull("tabletId"),
            sensorCount = row.optInt("sensorCount"),
        )
    }

    suspend fun cameras(): List<BoxCamera> {
        // Unlike /rooms, this endpoint wraps the list in an object under "cameras". A missing or
        // non-array value yields an empty list rather than an error.
        val array = http.request("GET", "/cameras").optJSONArray("cameras") ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it).toCamera() }
    }

    suspend fun cameraConfigs(): List<BoxCameraConfig> {
        // Same envelope as cameras(): the configs come under "cameras", and an absent array yields
        // an empty list.
        val array = http.request("GET", "/cameras/config").optJSONArray("cameras") ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it).toCameraConfig() }
    }

    /** Capteurs reconnus : nom, type, pièce et dernière lecture éventuelle. */
    suspend fun sensors(): List<BoxSensor> {
        val array = http.requestArray("GET", "/sensors")
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            // stateLabel and valueLabel are nullable for sensors that have no last reading.
            BoxSensor(
                id = row.getString("id"),
                name = row.optString("name"),
                kind = row.optString("kind"),
                roomName = row.optString("roomName"),
                stateLabel = row.optStringOrNull("stateLabel"),
                valueLabel = row.optStringOrNull("valueLabel"),
            )
        }
    }

    private companion object {
        const val BOX_PATIENCE_MS = 8000L
        const val JOURNAL_LIMIT = 500
        /**
         * 600 seconds is the 10 minutes that longHttp allows for a slow read.
         */
        const val LONG_READ_SECONDS = 600L

        /** Client réservé aux envois de fichiers, avec des délais longs. */
        val uploadClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .build()
    }
}
