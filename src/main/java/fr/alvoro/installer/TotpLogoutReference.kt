/*
 * Adapts InstallerViewModel.logout into a no-argument callback tied to one view model.
 */
package fr.alvoro.installer

import kotlin.jvm.internal.FunctionReferenceImpl

private class TotpLogoutReference(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(0, viewModel, InstallerViewModel::class.java, "logout", "logout()V", 0),
    () -> Any? {
    /**
     * The result is Unit, so any caller of this callback gets nothing back.
     */
    override fun invoke() {
        (receiver as InstallerViewModel).logout()
    }
}
