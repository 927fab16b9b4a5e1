/*
 * Classifies the device as phone or tablet from the smallest screen width, either given directly
 * or read from a Configuration.
 */
package fr.alvoro.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Smartphone vs tablette, via `smallestScreenWidthDp` — indépendante de l'orientation.
 * Seuil 600 dp (équivalent du qualificatif `sw600dp`).
 */
enum class FormFactor {
    PHONE,
    TABLET;

    val isTablet get() = this == TABLET
    val isPhone get() = this == PHONE

    companion object {
        const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

        /**
         * The bound is inclusive: 600 dp gives TABLET and 599 gives PHONE.
         */
        fun of(smallestScreenWidthDp: Int): FormFactor =
            if (smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP) TABLET else PHONE

        fun of(configuration: Configuration): FormFactor =
            of(configuration.smallestScreenWidthDp)
    }
}

/*
 * Decides the form factor and whether a phone is in landscape from the Android Configuration. The
 * composable wrappers read LocalConfiguration, and phoneLandscape holds the pure rule: a phone
 * according to FormFactor.of on smallestScreenWidthDp, and landscape orientation.
 */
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
