/*
 * A plain value for an aidant account, with its disabled flag and explicit rights.
 */
package fr.alvoro.core

data class AidantAccount(
    val id: String,
    val login: String,
    val displayName: String,
    val role: String,
    val disabled: Boolean,
    val rights: Set<String>,
)
