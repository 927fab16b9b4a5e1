/*
 * Adapts InstallerViewModel.startTotp into a no-argument callback tied to one view model.
 */
package fr.alvoro.installer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the "()V" signature mean startTotp takes nothing and returns nothing.
 */
private class TotpStartReference(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(0, viewModel, InstallerViewModel::class.java, "startTotp", "startTotp()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as InstallerViewModel).startTotp()
    }
}
