package fr.alvoro.creator

/** One option of the follow-up step selector. */
private data class SuiteOption(
    val kind: LinkKind,
    val title: String,
    val help: String,
)
