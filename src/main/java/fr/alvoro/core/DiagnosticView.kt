/*
 * Renders a DiagnosticReport as a column: a headline from the overall ok flag, then one text line
 * per check in list order.
 */
package fr.alvoro.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Rapport de diagnostic : état global puis une ligne par contrôle. */
@Composable
fun DiagnosticView(report: DiagnosticReport, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
        Text(if (report.ok) "Tout est bon ✅" else "À vérifier ⚠️", style = MaterialTheme.typography.titleMedium)
        // Each line joins the check's icon, label and detail, so a check with an empty detail
        // still ends with the dash.
        for (c in report.checks) { Text("${c.icon} ${c.label} — ${c.detail}", style = MaterialTheme.typography.bodyMedium) }
    }
}
