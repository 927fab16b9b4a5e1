/*
 * Adapts InstallerViewModel.useEthernet into a no-argument callback tied to one view model.
 */
package fr.alvoro.installer

import kotlin.jvm.internal.FunctionReferenceImpl

private class WifiUseEthernetReference(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(0, viewModel, InstallerViewModel::class.java, "useEthernet", "useEthernet()V", 0),
    () -> Any? {
    /**
     * The cast holds because the receiver is always the constructor's view model.
     */
    override fun invoke() {
        (receiver as InstallerViewModel).useEthernet()
    }
}
