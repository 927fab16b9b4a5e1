/*
 * Stands in for Play services module install (com.google.android.gms.common.moduleinstall, from
 * com.google.android.gms:play-services-base): the client says whether the features of the given
 * APIs are in PlayModules and installs them there. Its tasks are real play-services-tasks tasks.
 */
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import fr.alvoro.stubs.PlayModules

object ModuleInstall {
    fun getClient(context: Context): ModuleInstallClient = ModuleInstallClient()
}

class ModuleInstallClient internal constructor() {
    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
        Tasks.forResult(ModuleAvailabilityResponse(PlayModules.installed.containsAll(names(apis.asList()))))

    fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> {
        // Adds the features at once and completes with an empty response, unlike Play services,
        // where installModules downloads them in the background and reports whether they were
        // already installed.
        PlayModules.installed += names(request.apis)
        return Tasks.forResult(ModuleInstallResponse())
    }

    private fun names(apis: List<OptionalModuleApi>) = apis.flatMap { api -> api.optionalFeatures.map { it.name } }
}

class ModuleAvailabilityResponse internal constructor(private val available: Boolean) {
    fun areModulesAvailable(): Boolean = available
}

class ModuleInstallResponse internal constructor()

class ModuleInstallRequest private constructor(internal val apis: List<OptionalModuleApi>) {
    class Builder internal constructor() {
        private val apis = mutableListOf<OptionalModuleApi>()

        fun addApi(api: OptionalModuleApi): Builder = apply { apis += api }

        fun build(): ModuleInstallRequest = ModuleInstallRequest(apis.toList())
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
