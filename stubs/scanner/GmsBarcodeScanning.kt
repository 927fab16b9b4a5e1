/*
 * Stands in for Google's code scanner (com.google.mlkit.vision.codescanner, from
 * com.google.android.gms:play-services-code-scanner): a scan looks at fr.alvoro.stubs.Camera and
 * succeeds with the QR code shown there when the options accept QR codes; otherwise the person
 * gives up and the scan is cancelled. The scanner's module is the optional feature "code_scanner".
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import fr.alvoro.stubs.Camera

interface GmsBarcodeScanner : OptionalModuleApi {
    fun startScan(): Task<Barcode>
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
        object : GmsBarcodeScanner {
            override val optionalFeatures = arrayOf(Feature("code_scanner", 1L))

            override fun startScan(): Task<Barcode> {
                val text = Camera.shown
                val readable = options.formats.any { it == Barcode.FORMAT_QR_CODE || it == Barcode.FORMAT_ALL_FORMATS }
                return if (text != null && readable) Tasks.forResult(Barcode(Barcode.FORMAT_QR_CODE, text)) else Tasks.forCanceled()
            }
        }
}

class GmsBarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = listOf(Barcode.FORMAT_ALL_FORMATS)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply { formats = listOf(format) + moreFormats.asList() }

        /** The stand-in camera reads any code it is shown, so zooming changes nothing. */
        fun enableAutoZoom(): Builder = this

        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions(formats)
    }
}
