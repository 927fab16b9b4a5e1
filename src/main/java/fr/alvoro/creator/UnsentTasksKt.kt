@file:JvmName("UnsentTasksKt")

package fr.alvoro.creator

import fr.alvoro.core.ApiException

/** Per box and per aidant: the most unsent tasks one aidant may hold in one box. */
const val UNSENT_MAX_PER_BOX_AND_AIDANT = 20

/**
 * Only a failure to reach the creator is worth holding: anything that is not an
 * [ApiException], or an [ApiException] for an unreachable box.
 */
fun isTransferFailure(error: Throwable): Boolean =
    error !is ApiException || error.unreachable
