/*
 * Classifies the device as phone or tablet from the smallest screen width, either given directly
 * or read from a Configuration.
 */
package fr.alvoro.core

import android.content.res.Configuration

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
