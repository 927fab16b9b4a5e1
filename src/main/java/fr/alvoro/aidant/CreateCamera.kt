/*
 * Adds a camera by handing the form to createCamera.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.CameraForm
import fr.alvoro.creator.CreatorApi

internal suspend fun CreatorApi.addCamera(form: CameraForm) {
    createCamera(form)
}
