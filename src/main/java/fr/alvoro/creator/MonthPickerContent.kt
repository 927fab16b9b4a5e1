/*
 * Renders a calendar month as a grid in which the visible month, the selected date and the busy
 * markers all come from the caller. The arrow buttons write to the shared `month` state, so the
 * caller's recomposition redraws the title and grid for the new month. A tapped day or the Today
 * button reports its date through `onPick`, and Cancel calls only `onDismiss`.
 */
package fr.alvoro.creator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import java.time.LocalDate
import java.time.YearMonth

// Body of the month picker dialog: month navigation, weekday header,
// day grid (Monday first) with busy markers, and Today/Cancel actions.
@Composable
fun MonthPickerContent(
    month: MutableState<YearMonth>,
    scheme: ColorScheme,
    selected: LocalDate,
    onPick: (LocalDate) -> Unit,
    today: LocalDate,
    busy: (LocalDate) -> Boolean,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(HaaSpacing.lg), verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Moving between months changes only `month`. `selected` stays as it was, and
            // `YearMonth` rolls the year over, so December plus one month becomes January of the
            // next year.
            IconButton(onClick = { month.value = month.value.minusMonths(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
            Text(monthTitle(month.value), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { month.value = month.value.plusMonths(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
        }
        Row(Modifier.fillMaxWidth()) {
            // Only the first character of each entry is shown, uppercased. The grid below puts
            // Monday in column 0, so these entries must run in that same order.
            DAY_NAMES_SHORT.forEach { d ->
                Text(d.take(1).uppercase(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
            }
        }
        // `DayOfWeek.value` runs from 1 (Monday) to 7 (Sunday), so this gives 0 to 6 leading blank
        // cells. For example, a month that starts on a Wednesday gets 2.
        val firstDow = month.value.atDay(1).dayOfWeek.value - 1
        // The number of rows: the days plus the leading blanks,
        // divided by 7 and rounded up. A 31-day month with 6 blanks gives 43/7 = 6 rows, and a
        // 28-day February starting on Monday gives 34/7 = 4.
        val rowCount = ((month.value.lengthOfMonth() + firstDow + 6) / 7)
        for (row in 0 until rowCount) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0..6) {
                    val cellIndex = row * 7 + col
                    // With `firstDow` = 2, cells 0 and 1 give day numbers of -1 and 0 and stay
                    // blank, and cell 2 becomes day 1.
                    val dayNum = cellIndex - firstDow + 1
                    if (dayNum !in 1..month.value.lengthOfMonth()) {
                        // Blank cells keep the same weight and minimum height, so the columns stay
                        // aligned and the row height stays fixed.
                        Box(Modifier.weight(1f).heightIn(min = HaaSizes.touch))
                    } else {
                        val date = month.value.atDay(dayNum)
                        // This compares the full date, so the highlight appears only while the
                        // selected date's own month is displayed.
                        val isSelected = date == selected
                        Box(
                            modifier = Modifier.weight(1f).heightIn(min = HaaSizes.touch)
                                .clip(CircleShape)
                                .background(if (isSelected) scheme.primary else Color.Transparent)
                                .clickable { onPick(date) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    dayNum.toString(),
                                    color = when {
                                        // The selected style wins over the today style, so the
                                        // text stays readable on the primary background.
                                        isSelected -> scheme.onPrimary
                                        date == today -> scheme.primary
                                        else -> scheme.onSurface
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (date == today) FontWeight.Bold else null,
                                )
                                // `busy` is called once for each real day cell every time the grid
                                // is composed. On the selected day the dot switches to `onPrimary`
                                // so it stays visible against the primary fill.
                                if (busy(date)) {
                                    Box(
                                        Modifier.size(HaaSizes.dateDot).clip(CircleShape)
                                            .background(if (isSelected) scheme.onPrimary else HaaTheme.colors.task.accent)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // This picks today's date without changing `month`.
            TextButton(onClick = { onPick(today) }) { Text("Today") }
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}
