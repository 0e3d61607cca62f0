/*
 * Styles views with the colours held in Theme: labels and titles take the navigation bar text
 * colour, while links, icon tints and button backgrounds take the menu colour. Theme is read at
 * call time, so a view styled before the theme changes keeps the old colours until it is styled
 * again.
 */
package com.pelnorio.store.extensions

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.pelnorio.store.models.Theme

/**
 * Tints the text's compound drawables with a colour resource.
 */
fun TextView.setDrawableColor(colorRes: Int) {
    val color = ContextCompat.getColor(context, colorRes)
    compoundDrawablesRelative.filterNotNull().forEach {
        // mutate() gives each drawable its own state, so the tint does not spread to other views
        // that share the same resource drawable.
        it.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}

fun TextView.setupOfflineMessage(text: String) = setUpLabel(text)

fun TextView.setUpLabel(text: String?) {
    this.text = text
    setTextColor(Theme.navigationBarTextColor)
}

/**
 * Underlined, in the menu colour, like the icons.
 */
fun TextView.setupLink(text: String) {
    val spannableString = SpannableString(text)
    spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
    this.text = spannableString
    setTextColor(Theme.menuColor)
}

fun TextView.setupTitle() {
    setTextColor(Theme.navigationBarTextColor)
}

fun ImageView.setupTint() {
    setColorFilter(Theme.menuColor, PorterDuff.Mode.SRC_ATOP)
}

fun MaterialButton.setup() {
    backgroundTintList = ColorStateList.valueOf(Theme.menuColor)
    setTextColor(Theme.menuItemColor)
}
