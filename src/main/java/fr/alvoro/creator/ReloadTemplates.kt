/*
 * Bundles the API with the template list, failure and loading states so reloading is one suspend
 * call.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState

internal class ReloadTemplates(
    private val api: CreatorApi,
    private val templates: MutableState<List<TemplateInfo>>,
    private val failure: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() = reload(api, templates, failure, loading)
}
