/*
 * Holds a web fragment's current page URI and injected script name.
 */
package com.pelnorio.store.ui.web

import android.net.Uri

import androidx.lifecycle.ViewModel

class WebViewModel : ViewModel() {
    var uri: Uri? = null
        internal set
    internal var scriptName: String? = null
}
