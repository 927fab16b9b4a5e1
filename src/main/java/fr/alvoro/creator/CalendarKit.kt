/*
 * Builds the creator's calendar. Pure helpers choose the seven days around a date, decide whether
 * a task falls on a given day, and order one day's rows. Three composables draw them: a tappable
 * day strip, a horizontally scrolling week of task columns, and a month-grid dialog. Data flows
 * one way: callers pass the days, the selected and current dates, the rows and a `busy` predicate,
 * and every choice comes back through onSelect, onSelectDay, onPick or onEdit, so the selected day
 * is owned by the caller. The only state kept here is the month shown in the picker.
 */
package fr.alvoro.creator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

// Kit calendrier du créateur. Un bouton 📅 ouvre un sélecteur de MOIS
// (grille) ; la bande des 7 jours est centrée sur le jour sélectionné ;
// le mode Semaine affiche une colonne par jour avec ses tâches, classées
// par horaire.

// Centré sur le jour sélectionné (−3…+3).
internal const val CALENDAR_DAYS = 7

// Abréviations des 7 jours, indexées lundi = 0.
internal val DAY_NAMES_SHORT = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")

// Les 7 jours centrés sur `center` (−3…+3).
internal fun calendarDays(center: LocalDate): List<LocalDate> =
    List(CALENDAR_DAYS) { offset -> center.plusDays((offset - 3).toLong()) }

/**
 * Turns the ISO day of week (Monday = 1 … Sunday = 7) into an index by subtracting one; a Sunday
 * gives 7 - 1 = 6, so "dim".
 */
internal fun dayShortName(date: LocalDate): String =
    DAY_NAMES_SHORT[date.dayOfWeek.value - 1]

// La tâche tombe-t-elle CE jour (horaire fixe ou sonde) ? Sans schedule :
// visible chaque jour.
internal fun occursOn(task: CreatorTask, date: LocalDate): Boolean {
    // Returning true at once for an unscheduled task puts it in every week column and counts it on
    // every day of the strip.
    val schedule = task.draft.schedule ?: return true
    // Each test compares the date's ISO text with the stored strings. That text is zero-padded
    // yyyy-MM-dd, so string order matches calendar order and an inclusive `from` of the 5th admits
    // the 5th and later. Only the Daily branch consults skippedDates; sensor schedules are judged
    // by their trigger alone. The when has no else, so it compiles only while every subtype has a
    // branch.
    return when (schedule) {
        is Schedule.Once -> schedule.date == date.toString()
        is Schedule.Daily ->
            // from/until = bornes INCLUSIVES, days = ISO Lu=1…Di=7 ;
            // skippedDates exclues une par une.
            (schedule.from == null || date.toString() >= schedule.from) &&
                (schedule.until == null || date.toString() <= schedule.until) &&
                (schedule.days.isEmpty() || date.dayOfWeek.value in schedule.days) &&
                date.toString() !in task.draft.skippedDates
        is Schedule.Sensor -> when (val trig = schedule.trigger) {
            is SensorTrigger.Once -> trig.date == date.toString()
            is SensorTrigger.Daily ->
                (trig.from == null || date.toString() >= trig.from) &&
                    (trig.until == null || date.toString() <= trig.until) &&
                    (trig.days.isEmpty() || date.dayOfWeek.value in trig.days)
            // Déclenchement par événement : seuls les jours ISO comptent.
            is SensorTrigger.Event ->
                trig.days.isEmpty() || date.dayOfWeek.value in trig.days
        }
    }
}

// Les lignes visibles ce jour, classées par horaire de la tâche ; celles
// sans horaire passent en tête.
internal fun rowsOn(rows: List<TreeRow>, date: LocalDate): List<TreeRow> =
    rows.filter { occursOn(it.task, date) }.sortedWith(
        compareBy { it.task.draft.schedule?.time ?: "" },
    )

/**
 * The button only forwards the press to onClick; its minimum height keeps a single-glyph label at
 * the HaaSizes.touch target size.
 */
@Composable
internal fun CalendarButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .padding(end = HaaSpacing.sm)
            .heightIn(min = HaaSizes.touch),
        contentPadding = PaddingValues(horizontal = HaaSpacing.md),
    ) {
        Text("📅")
    }
}

// La bande de 7 jours : le jour surligné est le jour sélectionné. Un point
// sous un jour signale qu’il est occupé (`busy`).
@Composable
internal fun DateStrip(
    days: List<LocalDate>,
    selected: LocalDate,
    busy: (LocalDate) -> Boolean,
    onSelect: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme colours are read once and reused for every day cell below.
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = HaaSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Each day gets an equal weight, so the strip expects the seven dates from calendarDays; a
        // longer list simply narrows every cell.
        days.forEach { date ->
            val isSelected = date == selected
            // onItem colours the day number, while the weekday label above uses onSurfaceVariant
            // when unselected so it reads as secondary.
            val onItem =
                if (isSelected) scheme.onPrimary else scheme.onSurface
            // clip precedes background so the fill follows the rounded shape, and clickable
            // precedes padding so taps on the padded area count too.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = HaaSizes.touch)
                    .clip(MaterialTheme.shapes.medium)
                    .background(
                        if (isSelected) scheme.primary else scheme.surface,
                    )
                    .clickable { onSelect(date) }
                    .padding(vertical = HaaSpacing.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = dayShortName(date),
                    color =
                        if (isSelected) scheme.onPrimary
                        else scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = date.dayOfMonth.toString(),
                    color = onItem,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Point de présence : transparent si le jour est libre.
                Box(
                    modifier = Modifier
                        .size(HaaSizes.dateDot)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The busy check comes first; a free day's dot is transparent but
                                // keeps its size, so all cells stay the same height.
                                !busy(date) -> Color.Transparent
                                // On the primary-filled selected cell the dot switches to
                                // onPrimary so it remains visible against the fill.
                                isSelected -> scheme.onPrimary
                                else -> scheme.primary
                            },
                        ),
                )
            }
        }
    }
}

// La vue Semaine : une colonne par jour avec les tâches qui y tombent
// (occursOn). L’en-tête sélectionne le jour, une carte ouvre l’édition.
@Composable
internal fun WeekView(
    days: List<LocalDate>,
    today: LocalDate,
    selectedDay: LocalDate,
    rows: List<TreeRow>,
    selectedId: String?,
    onEdit: (CreatorTask) -> Unit,
    onSelectDay: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The row scrolls horizontally because every column has the fixed HaaSizes.weekColumn width,
    // so seven of them can be wider than the screen.
    Row(
        modifier
            .horizontalScroll(rememberScrollState())
            .padding(HaaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each column remembers its own vertical scroll state at its place in the loop, so
        // scrolling one day's tasks leaves the other days where they were.
        days.forEach { date ->
            Column(
                modifier = Modifier
                    .width(HaaSizes.weekColumn)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header reads like "lun. 5" and only reports the tap through onSelectDay; the
                // cards beneath do not depend on which day is selected.
                Text(
                    text = "${dayShortName(date)}. ${date.dayOfMonth}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(
                            when {
                                // Today is tested before selectedDay, so a selected today keeps
                                // the primary fill and never gets the primaryContainer highlight.
                                date == today -> scheme.primary
                                date == selectedDay -> scheme.primaryContainer
                                else -> scheme.surfaceVariant
                            },
                        )
                        .clickable { onSelectDay(date) }
                        .padding(vertical = HaaSpacing.sm),
                    color = when {
                        // The text colour follows the same priority as the fill above, so each
                        // background gets its matching on-colour.
                        date == today -> scheme.onPrimary
                        date == selectedDay -> scheme.onPrimaryContainer
                        else -> scheme.onSurface
                    },
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                )
                // rowsOn filters and sorts the full row list again for each column on every
                // recomposition. Its sort compares time as text and is stable, so times order by
                // the clock only when written at a fixed width, and equal times keep the input
                // order.
                for (row in rowsOn(rows, date)) {
                    val kind = row.task.draft.content.kind
                    // The same colour set supplies the card accent passed to HaaCard and the tint
                    // of the kind glyph.
                    val colors = colors(kind)
                    val color = colors.accent
                    // Selection is matched by task id, so a task that recurs is highlighted in
                    // every column where it appears.
                    val isSelectedRow = row.task.id == selectedId
                    // A card tap hands the whole task to onEdit, a path separate from the header's
                    // day selection.
                    HaaCard(
                        Modifier.fillMaxWidth(),
                        color,
                        selected = isSelectedRow,
                        onClick = { onEdit(row.task) },
                    ) {
                        Column(
                            modifier = Modifier.padding(HaaSpacing.sm),
                            verticalArrangement = Arrangement.spacedBy(
                                HaaSpacing.xs,
                            ),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement
                                    .spacedBy(HaaSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = glyph(kind),
                                    color = colors.onContainer,
                                )
                                // A task without schedule, or with a null time, shows an empty
                                // string here rather than a placeholder.
                                Text(
                                    text = row.task.draft.schedule
                                        ?.time.orEmpty(),
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // Hidden drafts still appear in the column; they only gain the 🙈
                                // marker.
                                if (!row.task.draft.visible) {
                                    Text(text = "🙈")
                                }
                            }
                            // Disabled tasks stay listed in the muted onSurfaceVariant colour, and
                            // titles longer than three lines end in an ellipsis so cards stay
                            // bounded in the narrow column.
                            Text(
                                text = row.task.title,
                                color = if (row.task.draft.enabled) {
                                    scheme.onSurface
                                } else {
                                    scheme.onSurfaceVariant
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Le sélecteur de MOIS en grille (lundi en premier) : aujourd’hui et la
// sélection sont surlignés, un point marque les jours occupés.
@Composable
internal fun MonthPickerDialog(
    selected: LocalDate,
    today: LocalDate,
    busy: (LocalDate) -> Boolean,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // remember has no key, so month is set from selected at the dialog's first composition and
    // afterwards moves only with the arrows; a later selected value does not change the displayed
    // month.
    var month by remember { mutableStateOf(YearMonth.from(selected)) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = scheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(HaaSpacing.md),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // YearMonth arithmetic crosses year boundaries, so stepping back from January
                    // shows the previous year's December.
                    TextButton(onClick = { month = month.minusMonths(1) }) {
                        Text("‹")
                    }
                    // monthTitle uses Locale.FRANCE whatever the device language, giving the
                    // capitalised French month name followed by the year.
                    Text(
                        text = monthTitle(month),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(onClick = { month = month.plusMonths(1) }) {
                        Text("›")
                    }
                }
                // The name cells use the same weight(1f) as the grid cells below, so each
                // abbreviation sits over its column.
                Row(modifier = Modifier.fillMaxWidth()) {
                    DAY_NAMES_SHORT.forEach { name ->
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f),
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Cases vides avant le 1er du mois pour que lundi ouvre la ligne.
                val lead = month.atDay(1).dayOfWeek.value - 1
                val length = month.lengthOfMonth()
                // Rounds the cell count up to whole weeks, with CALENDAR_DAYS doubling as the week
                // width. For a 31-day month whose 1st is a Wednesday, lead = 3 - 1 = 2 and weeks =
                // (2 + 31 + 6) / 7 = 5.
                val weeks = (lead + length + CALENDAR_DAYS - 1) / CALENDAR_DAYS
                for (week in 0 until weeks) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        for (column in 0 until CALENDAR_DAYS) {
                            // Maps a grid cell to a day of the month, shifted by lead. In that
                            // example week 0, column 0 gives 0 + 0 - 2 + 1 = -1, a blank; column 2
                            // gives day 1; week 4, column 6 gives 28 + 6 - 2 + 1 = 33, past the
                            // length and blank as well.
                            val dayNumber = week * CALENDAR_DAYS + column - lead + 1
                            if (dayNumber < 1 || dayNumber > length) {
                                // Blank cells carry the same weight as day cells, so every row
                                // keeps seven equal columns and days stay under their weekday
                                // names.
                                Spacer(modifier = Modifier.weight(1f))
                            } else {
                                val date = month.atDay(dayNumber)
                                val isSelected = date == selected
                                val isToday = date == today
                                // Tapping a day only reports it through onPick; the dialog stays
                                // open until the caller stops showing it, and the displayed month
                                // stays as it is.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = HaaSizes.touch)
                                        .clip(MaterialTheme.shapes.medium)
                                        .background(
                                            when {
                                                // Here the selection wins over today, the reverse of
                                                // the week header, so a selected today is drawn in
                                                // primary.
                                                isSelected -> scheme.primary
                                                isToday -> scheme.primaryContainer
                                                else -> Color.Transparent
                                            },
                                        )
                                        .clickable { onPick(date) },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        text = dayNumber.toString(),
                                        color = when {
                                            isSelected -> scheme.onPrimary
                                            isToday -> scheme.onPrimaryContainer
                                            else -> scheme.onSurface
                                        },
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // The dot follows the strip's rule, and busy is queried once
                                    // for each shown day, up to 31 calls per composition.
                                    Box(
                                        modifier = Modifier
                                            .size(HaaSizes.dateDot)
                                            .clip(CircleShape)
                                            .background(
                                                when {
                                                    !busy(date) -> Color.Transparent
                                                    isSelected -> scheme.onPrimary
                                                    else -> scheme.primary
                                                },
                                            ),
                                    )
                                }
                            }
                        }
                    }
                }
                // Closing calls onDismiss, the same callback the Dialog uses for a back press or a
                // tap outside it.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("Fermer")
                }
            }
        }
    }
}

// « Janvier 2025 » : nom du mois en français, initiale en capitale.
internal fun monthTitle(month: YearMonth): String =
    month.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.FRANCE)
        .replaceFirstChar { it.uppercase() } + " " + month.year
