/*
 * Stands in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common, from
 * com.google.mlkit:barcode-scanning-common): a code read by the scanner, its format and raw text.
 */
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val format: Int, val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_QR_CODE = 256
    }
}
