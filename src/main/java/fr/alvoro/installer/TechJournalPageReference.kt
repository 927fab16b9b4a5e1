/*
 * Adapts InstallerViewModel.techJournalPage into a suspending one-argument function tied to one
 * view model, which yields a JournalPage.
 */
package fr.alvoro.installer

import fr.alvoro.core.JournalPage
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the signature string, which lists the Long argument and a trailing Continuation.
 */
private class TechJournalPageReference(viewModel: InstallerViewModel) :
    FunctionReferenceImpl(
        2,
        viewModel,
        InstallerViewModel::class.java,
        "techJournalPage",
        "techJournalPage(Ljava/lang/Long;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (Long?) -> Any? {
    /**
     * A null [before] is passed through unchanged.
     */
    override suspend fun invoke(before: Long?): JournalPage = (receiver as InstallerViewModel).techJournalPage(before)
}
