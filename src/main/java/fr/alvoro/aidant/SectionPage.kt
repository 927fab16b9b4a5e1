/*
 * The page frame of the home's sub-screens (add a tablet, settings sections): a back button and a
 * title above a scrolling column; the system back does what the button does. SectionAction is the
 * text button of a row inside such a page, and namedIcon draws a named icon inside a button.
 */
package fr.alvoro.aidant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaSpacing

/** Une page de l'accueil : « Retour », le titre, puis le contenu qui défile. */
@Composable
fun SectionPage(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler { onClose() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HaaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
            OutlinedButton(onClick = onClose) { Text("Retour") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }
}

/** Une action d'une ligne de page. */
@Composable
fun SectionAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/** L'icône [name] (« call », « check ») à [size] dp ; un autre nom n'affiche rien. */
@Composable
internal fun namedIcon(name: String, size: Int = 24) {
    val icon = when (name) {
        "call" -> Icons.Default.Call
        "check" -> Icons.Default.Check
        else -> return
    }
    Icon(icon, contentDescription = null, modifier = Modifier.size(size.dp))
}
