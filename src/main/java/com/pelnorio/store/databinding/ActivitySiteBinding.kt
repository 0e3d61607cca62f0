/*
 * Inflates activity_site without a parent and gathers its root, the ZXing barcode scanner view,
 * the help image and the site address field into one object. The private constructor leaves
 * inflate as the only way to build one, and the root comes back unattached.
 */
package com.pelnorio.store.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnorio.store.R

/**
 * View binding of activity_site, written by hand: no build here generates bindings.
 */
class ActivitySiteBinding private constructor(
    val root: View,
    val zxingBarcodeScanner: DecoratedBarcodeView,
    val helpImageView: ImageView,
    val siteEditText: EditText
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySiteBinding {
            val root = inflater.inflate(R.layout.activity_site, null, false)
            return ActivitySiteBinding(
                root,
                root.findViewById(R.id.zxing_barcode_scanner),
                root.findViewById(R.id.helpImageView),
                root.findViewById(R.id.siteEditText)
            )
        }
    }
}
