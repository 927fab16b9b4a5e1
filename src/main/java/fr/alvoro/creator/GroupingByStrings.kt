package fr.alvoro.creator

import kotlin.collections.Grouping

/** Regroupe les chaînes par leur propre valeur. */
private fun Iterable<String>.groupingByValue(): Grouping<String, String> = groupingBy { it }
