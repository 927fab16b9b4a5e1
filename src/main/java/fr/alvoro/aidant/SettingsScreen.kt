/*
 * The settings screen of the Aidant app: one card per SettingsSection, in declaration order. A
 * section the account has no right to is dimmed, cannot be opened and says why. An opened section
 * replaces the list, and its back (button or system) returns to it. The account, tablets and box
 * values sections are drawn here; the others have their own files.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.alvoro.core.Account
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.NumberField
import fr.alvoro.creator.SectionLabel
import fr.alvoro.creator.creatorMessage
import kotlinx.coroutines.launch

/**
 * Why [section] stays closed to [account], or null when it may be opened. The box and the
 * accounts of the household are the principal's; the other sections need the right the box or
 * the server asks for.
 */
internal fun sectionLockReason(section: SettingsSection, account: Account?): String? {
    // Each branch either returns its verdict at once or names the right the generic check below
    // needs. With a null account, only ACCOUNT and APPEARANCE open.
    val right = when (section) {
        SettingsSection.ACCOUNT, SettingsSection.APPEARANCE -> return null
        SettingsSection.AIDANTS -> "manageAidants"
        // Only the principal role opens the box section; no right grants it.
        SettingsSection.MY_BOX -> return if (account?.role == "principal") null else "Réservé à l'aidant principal."
        SettingsSection.TABLETS, SettingsSection.TASKS, SettingsSection.MEDIA, SettingsSection.BACKUP -> "settings"
        SettingsSection.MY_SENSORS -> "sensors"
        // Either the cameras right or the broader settings right opens the cameras.
        SettingsSection.MY_CAMERAS ->
            return if (account?.has("cameras") == true || account?.has("settings") == true) null
            else "Demande le droit « Voir les caméras » à l'aidant principal."
    }
    // Any account holding the right named by the branch may open the section.
    if (account?.has(right) == true) return null
    // The message uses the right's label when it is delegable. For example, MY_SENSORS without
    // sensors asks for the label stored under sensors; a key missing from DELEGABLE_RIGHTS falls
    // back to the principal-only text.
    val label = DELEGABLE_RIGHTS.firstOrNull { it.key == right }?.label
    return if (label == null) "Réservé à l'aidant principal." else "Demande le droit « $label » à l'aidant principal."
}

/** Les réglages : la liste des sections, ou la section ouverte. */
@Composable
fun SettingsScreen(session: AidantSession, onBack: () -> Unit) {
    // Saveable enum, so the open section survives recreation; close just clears it.
    var open by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    val close = { open = null }
    // Each open section returns its own page in place of the list. The when is exhaustive over the
    // enum, so a new section must be routed here.
    when (open) {
        null -> Unit
        SettingsSection.ACCOUNT -> return AccountSection(session, close)
        SettingsSection.APPEARANCE -> return AppearanceSection(close)
        SettingsSection.AIDANTS -> return AidantsSection(session, close)
        SettingsSection.TABLETS -> return TabletsSection(session, close)
        SettingsSection.TASKS -> return BoxValuesSection(session, SettingsSection.TASKS, close)
        SettingsSection.MEDIA -> return BoxValuesSection(session, SettingsSection.MEDIA, close)
        SettingsSection.MY_BOX -> return MyBoxSection(session, close)
        SettingsSection.BACKUP -> return BackupSection(session, close)
        SettingsSection.MY_SENSORS -> return SensorsSection(session, close)
        SettingsSection.MY_CAMERAS -> return CamerasSection(session, close)
    }
    SectionPage("⚙️ Réglages", onBack) {
        for (section in SettingsSection.entries) {
            // Computed again on each composition from session.account, so a change in rights takes
            // effect on the next composition.
            val locked = sectionLockReason(section, session.account)
            // Like a locked home tile: dimmed, inert, and the reason in place of the summary.
            HaaCard(
                modifier = Modifier.fillMaxWidth().alpha(if (locked != null) 0.5f else 1f),
                onClick = { if (locked == null) open = section },
            ) {
                Row(
                    Modifier.padding(HaaSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
                ) {
                    Text(section.emoji, style = MaterialTheme.typography.titleLarge)
                    Column(Modifier.weight(1f)) {
                        Text(section.title, style = MaterialTheme.typography.titleMedium)
                        Text(
                            locked ?: section.summary,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** Mon compte : qui est connecté, changer son mot de passe, se déconnecter. */
@Composable
private fun AccountSection(session: AidantSession, onBack: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    // Disables the button while the session is changing the password, which prevents a second
    // request.
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var leaving by remember { mutableStateOf(false) }
    SectionPage("👤 Mon compte", onBack) {
        Text(session.displayName, style = MaterialTheme.typography.titleMedium)
        session.account?.let { Text("Identifiant : ${it.login}", style = MaterialTheme.typography.bodySmall) }

        Text("Changer de mot de passe", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = current,
            onValueChange = { current = it },
            label = { Text("Mot de passe actuel") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = next,
            onValueChange = { next = it },
            label = { Text("Nouveau mot de passe") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Enabled only when both fields are filled and no change is in progress. The old messages
        // are cleared before each attempt.
        Button(
            onClick = {
                busy = true
                info = null
                error = null
                // The session reports null once the server changed it, or the reason it refused.
                session.changePasswordFromSettings(current, next) { refused ->
                    busy = false
                    // On refusal both fields keep their text so the user can correct them.
                    if (refused != null) error = refused
                    else {
                        // The fields are emptied only after the server accepts, together with the
                        // confirmation message.
                        current = ""
                        next = ""
                        info = "✓ Mot de passe changé."
                    }
                }
            },
            enabled = !busy && current.isNotEmpty() && next.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Changer le mot de passe") }

        // Opens a confirmation first; only its confirm button calls signOut.
        OutlinedButton(onClick = { leaving = true }, modifier = Modifier.fillMaxWidth()) { Text("Se déconnecter") }
    }
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text("Se déconnecter ?") },
            text = { Text("Il faudra ton identifiant et ton mot de passe pour revenir.") },
            confirmButton = {
                TextButton(onClick = {
                    leaving = false
                    session.signOut()
                }) { Text("Se déconnecter") }
            },
            dismissButton = { TextButton(onClick = { leaving = false }) { Text("Annuler") } },
        )
    }
}

/** Les tablettes de la maison, avec leur état ; en retirer une. */
@Composable
private fun TabletsSection(session: AidantSession, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var tablets by remember { mutableStateOf<List<TabletEntry>?>(null) }
    // Kept as a MutableState object rather than a delegate because it is handed to
    // TabletCardContent, which can set the tablet to remove.
    val toRemove = remember { mutableStateOf<TabletEntry?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Reads the tablets from the server on entry and after each reload increment; the previous
    // list stays shown if a read fails.
    LaunchedEffect(reload) {
        try {
            tablets = loadTabletEntries(session.serverApi())
            error = null
        } catch (e: Exception) {
            error = replaceErrorText(e)
        }
    }
    SectionPage("📟 Tablettes", onBack) {
        error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        val list = tablets
        when {
            // When the first read fails, only the error shows: this section offers no retry
            // button.
            list == null -> if (error == null) Text("Chargement…")
            list.isEmpty() -> Text("Aucune tablette : ajoute-la depuis l'accueil.")
            else -> list.forEach { tablet ->
                HaaCard(Modifier.fillMaxWidth()) {
                    // The card body comes from TabletCardContent, which receives toRemove so a
                    // card can open the dialog below.
                    Column { with(TabletCardContent(tablet, toRemove)) { TabletCardContent() } }
                }
            }
        }
    }
    toRemove.value?.let { tablet ->
        AlertDialog(
            onDismissRequest = { toRemove.value = null },
            title = { Text("Retirer « ${tablet.label} » ?") },
            text = { Text("Elle devra être associée de nouveau pour revenir.") },
            confirmButton = {
                TextButton(onClick = {
                    toRemove.value = null
                    scope.launch {
                        try {
                            // After a removal, the session is refreshed and the list read again;
                            // if removal fails, neither happens and the error shows.
                            session.serverApi().removeTablet(tablet.id)
                            session.refresh()
                            reload++
                        } catch (e: Exception) {
                            error = replaceErrorText(e)
                        }
                    }
                }) { Text("Retirer") }
            },
            dismissButton = { TextButton(onClick = { toRemove.value = null }) { Text("Annuler") } },
        )
    }
}

/**
 * Les valeurs réglables du boîtier : [section] TASKS montre le moteur, les valeurs proposées et la
 * phrase lue après chaque question ; MEDIA montre les médias. Seules les valeurs changées partent.
 */
@Composable
private fun BoxValuesSection(session: AidantSession, section: SettingsSection, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // MEDIA shows only the media group; TASKS shows every other group of SETTING_GROUPS.
    val groups = if (section == SettingsSection.MEDIA) listOf(GROUP_MEDIA) else SETTING_GROUPS - GROUP_MEDIA
    // Values as the box last reported them; null until the first read succeeds.
    var current by remember { mutableStateOf<Map<String, Int>?>(null) }
    // Raw text typed per setting key; it overrides the box value on screen until a save succeeds.
    var edited by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var prompt by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    // The question phrase is loaded and saved only when its group is among the groups shown.
    val withPrompt = GROUP_PROMPT in groups

    LaunchedEffect(reload) {
        try {
            // A new box client for each read; nothing is cached in this section.
            val api = boxApi(context, session)
            current = api.settings()
            if (withPrompt) prompt = api.questionPrompt()
            problem = null
        } catch (e: Exception) {
            problem = creatorMessage(e)
        }
    }

    SectionPage("${section.emoji} ${section.title}", onBack) {
        val values = current
        // While nothing is loaded there is no list: the section is loading, or after a failure it
        // offers a retry.
        if (values == null) {
            if (problem == null) Text("Chargement…")
            else OutlinedButton(onClick = { reload++ }) { Text("Réessayer") }
        }
        problem?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // The messages above still show before this stops the page when values are missing.
        if (values == null) return@SectionPage
        for (group in groups) {
            SectionLabel(group)
            // The phrase field sits under its own group label, above that group's number fields.
            if (group == GROUP_PROMPT) {
                OutlinedTextField(
                    value = prompt.orEmpty(),
                    onValueChange = { prompt = it },
                    label = { Text("Phrase ($MAX_PROMPT_LENGTH caractères au plus)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            for (field in SETTING_FIELDS.filter { it.group == group }) {
                // Shows the typed text if any, else the box value, else an empty field.
                NumberField(
                    label = "${field.label} (${field.unit})",
                    value = edited[field.key] ?: values[field.key]?.toString().orEmpty(),
                    onValueChange = { edited = edited + (field.key to it) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Saving is checked first. A null result from changedSettings means an edit did not pass;
        // otherwise the phrase is checked. Nothing is sent while a problem remains.
        Button(
            onClick = {
                info = null
                val changes = changedSettings(values, edited)
                // The first field that does not pass says why, in the order of the screen.
                problem = if (changes == null) {
                    // Looks through SETTING_FIELDS in screen order and reports the first edited
                    // value that settingProblem rejects. If none is rejected, problem stays null
                    // but the save still stops.
                    SETTING_FIELDS.firstNotNullOfOrNull { f -> edited[f.key]?.let { settingProblem(f, it) } }
                } else if (withPrompt) promptProblem(prompt.orEmpty()) else null
                if (changes == null || problem != null) return@Button
                busy = true
                scope.launch {
                    try {
                        val api = boxApi(context, session)
                        // Skipped when no value changed. Otherwise current takes the box's reply,
                        // so the fields show what the box kept.
                        if (changes.isNotEmpty()) current = api.saveSettings(changes)
                        // The phrase is sent on every save in this section, even when unchanged,
                        // trimmed, and replaced by what the box returns.
                        if (withPrompt) prompt = api.saveQuestionPrompt(prompt.orEmpty().trim())
                        edited = emptyMap()
                        info = "✓ Réglages enregistrés."
                    } catch (e: Exception) {
                        problem = creatorMessage(e)
                    } finally {
                        // Runs on success and on failure, so the button is enabled again either
                        // way.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Enregistrer") }
    }
}
