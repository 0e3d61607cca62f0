/*
 * Web screen that turns down every link given to its hook.
 */
package com.pelnorio.store

import android.net.Uri

class ResetPasswordActivity : WebActivity() {

    override fun handleUri(uri: Uri): Boolean {
        return false
    }
}
