/*
 * Suspends while calling the API's deleteCamera with only the config's id.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.CreatorApi

suspend fun deleteCameraConfig(api: CreatorApi, config: BoxCameraConfig) {
    api.deleteCamera(config.id)
}
