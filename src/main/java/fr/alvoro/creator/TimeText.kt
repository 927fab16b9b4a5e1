/*
 * Reshapes time input into an HH:MM mask on each keystroke.
 */
package fr.alvoro.creator

/** Masque de saisie d'une heure HH:MM. */
object TimeText {
    /**
     * Formate une entrée en `HH:MM` pendant la frappe. Sans `:`, on garde au plus 4 chiffres et
     * le `:` est inséré après les deux premiers. Avec un `:` tapé, heures et minutes gardent
     * chacune au plus 2 chiffres et une heure d'un seul chiffre prend un `0` d'appoint.
     * Ainsi `0930` → `09:30` et `9:30` → `09:30`.
     */
    fun mask(raw: String): String {
        val colon = raw.indexOf(':')
        if (colon >= 0) {
            val h = raw.substring(0, colon).filter { it.isDigit() }.take(2)
            val m = raw.substring(colon + 1).filter { it.isDigit() }.take(2)
            return when {
                // Minutes typed with no hour get a 00 hour, so ":5" gives "00:5"; if both parts
                // are empty, the result is "".
                h.isEmpty() -> if (m.isEmpty()) "" else "00:$m"
                else -> "${h.padStart(2, '0')}:$m"
            }
        }
        val d = raw.filter { it.isDigit() }.take(4)
        return when {
            // Two digits or fewer stay bare, so "93" stays "93" until a third digit arrives: "930"
            // gives "93:0".
            d.length <= 2 -> d
            else -> "${d.take(2)}:${d.drop(2)}"
        }
    }
}
