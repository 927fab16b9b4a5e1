/*
 * Holds one diagnostic check; its icon tests failure first, so a failing warning still shows ❌.
 */
package fr.alvoro.core

/** Un contrôle du diagnostic : échec → ❌, avertissement (`warning`) → 🟠, sinon ✅. */
data class DiagnosticCheck(val id: String, val label: String, val ok: Boolean, val detail: String, val level: String = "") {
    val icon get() = when { !ok -> "❌"; level == "warning" -> "🟠"; else -> "✅" }
}
