/*
 * Decides the form factor and whether a phone is in landscape from the Android Configuration. The
 * composable wrappers read LocalConfiguration, and phoneLandscape holds the pure rule: a phone
 * according to FormFactor.of on smallestScreenWidthDp, and landscape orientation.
 */
package fr.alvoro.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration

/** Le form factor de l'écran courant, lu depuis la configuration courante. */
@Composable
@ReadOnlyComposable
fun currentFormFactor(): FormFactor = FormFactor.of(LocalConfiguration.current)

/**
 * Vrai sur un téléphone tenu à l'horizontale. Sur une tablette, toujours faux.
 */
@Composable
@ReadOnlyComposable
fun isPhoneLandscape(): Boolean = isPhoneLandscape(LocalConfiguration.current)

/**
 * smallestScreenWidthDp stays the same when the device rotates, so for a given device only the
 * orientation changes the result.
 */
fun isPhoneLandscape(configuration: Configuration): Boolean = phoneLandscape(
    smallestScreenWidthDp = configuration.smallestScreenWidthDp,
    orientation = configuration.orientation,
)

/** Décision pure pour [isPhoneLandscape] : testable sans configuration Android. */
fun phoneLandscape(smallestScreenWidthDp: Int, orientation: Int): Boolean =
    FormFactor.of(smallestScreenWidthDp).isPhone && orientation == Configuration.ORIENTATION_LANDSCAPE
