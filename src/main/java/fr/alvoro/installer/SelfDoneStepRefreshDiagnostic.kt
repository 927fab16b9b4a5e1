/*
 * Adapts InstallerViewModel.refreshDiagnostic into a no-argument callback tied to one view model.
 */
package fr.alvoro.installer

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelfDoneStepRefreshDiagnostic(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(0, viewModel, InstallerViewModel::class.java, "refreshDiagnostic", "refreshDiagnostic()V", 0),
    () -> Any? {
    /**
     * The receiver is always the view model passed to the constructor, so the cast holds.
     */
    override fun invoke() {
        (receiver as InstallerViewModel).refreshDiagnostic()
    }
}
