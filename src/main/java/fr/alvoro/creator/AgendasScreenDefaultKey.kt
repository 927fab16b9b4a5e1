/*
 * Key function that ignores its item and always returns null.
 */
package fr.alvoro.creator

private object AgendasScreenDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
