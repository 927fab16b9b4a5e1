/*
 * Updates an existing camera by sending its id with the new form.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.CameraForm
import fr.alvoro.creator.CreatorApi

internal suspend fun CreatorApi.editCamera(config: BoxCameraConfig, form: CameraForm) {
    updateCamera(config.id, form)
}
