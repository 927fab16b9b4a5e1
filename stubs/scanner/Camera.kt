/*
 * Stands in for the phone's camera in front of a label, for the code scanner stand-in: it holds
 * the text of the QR code that the person running the app shows it. The start sets it with the
 * system property `stubs.camera`, a test with show; with nothing shown a scan is cancelled.
 */
package fr.alvoro.stubs

object Camera {
    @Volatile
    internal var shown: String? = System.getProperty("stubs.camera")
        private set

    /** Shows the QR code holding [text] to the camera; null takes it away. */
    fun show(text: String?) {
        shown = text
    }
}
