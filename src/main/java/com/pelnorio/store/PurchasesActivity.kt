/*
 * Web screen that offers back presses to its current fragment first. It runs the inherited back
 * handling only if the fragment does not handle the press.
 */
package com.pelnorio.store

import android.net.Uri

class PurchasesActivity : WebActivity() {

    override fun onBackPressed() {
        if (backOnCurrentFragment()) super.onBackPressed()
    }

    private fun backOnCurrentFragment(): Boolean {
        if (currentFragment() != null) {
            val fragment = currentFragment()!!
            return !fragment.onBackPressed()
        }

        return false
    }

    override fun handleUri(uri: Uri): Boolean {
        return false
    }
}
