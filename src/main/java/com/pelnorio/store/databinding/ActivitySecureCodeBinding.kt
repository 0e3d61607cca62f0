/*
 * Inflates activity_secure_code detached from any parent and gathers the PIN screen's views into
 * one object, including lollipin's round indicator and keyboard. The private constructor leaves
 * inflate as the only way to build one. The root is returned unattached, so the caller must add
 * it, for example through setContentView.
 */
package com.pelnorio.store.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.omadahealth.lollipin.lib.views.KeyboardView
import com.github.omadahealth.lollipin.lib.views.PinCodeRoundView
import com.pelnorio.store.R

/**
 * View binding of activity_secure_code, written by hand: no build here generates bindings.
 */
class ActivitySecureCodeBinding private constructor(
    val root: View,
    val scrollContent: View,
    val closeIcon: ImageView,
    val pincodeTitle: TextView,
    val pincodeStepTextView: TextView,
    val pincodeRoundView: PinCodeRoundView,
    val pincodeKeyboardView: KeyboardView,
    val pincodeForgotTextView: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySecureCodeBinding {
            // With a null parent and attachToRoot false, the layout params on the XML root are not
            // applied until the caller puts the view into a parent.
            val root = inflater.inflate(R.layout.activity_secure_code, null, false)
            return ActivitySecureCodeBinding(
                root,
                root.findViewById(R.id.scrollContent),
                root.findViewById(R.id.closeIcon),
                root.findViewById(R.id.pincodeTitle),
                root.findViewById(R.id.pincodeStepTextView),
                root.findViewById(R.id.pincodeRoundView),
                root.findViewById(R.id.pincodeKeyboardView),
                root.findViewById(R.id.pincodeForgotTextView)
            )
        }
    }
}
