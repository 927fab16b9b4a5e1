/*
 * A content-type function that gives every item the same null type.
 */
package fr.alvoro.creator

internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
