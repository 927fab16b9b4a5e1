/*
 * Adapts InstallerViewModel.rescanWifi into a no-argument callback tied to one view model.
 */
package fr.alvoro.installer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the "()V" signature mean rescanWifi takes nothing and returns nothing.
 */
private class WifiRescanReference(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(0, viewModel, InstallerViewModel::class.java, "rescanWifi", "rescanWifi()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as InstallerViewModel).rescanWifi()
    }
}
