/*
 * Suspending contract that turns a free-text request into a proposal.
 */
package fr.alvoro.creator

/**
 * Source d'ebauches : transforme une demande libre en [DraftProposal].
 */
interface DraftSource {
    suspend fun propose(request: String): DraftProposal
}
