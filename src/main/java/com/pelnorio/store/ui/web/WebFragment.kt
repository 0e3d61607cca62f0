package com.pelnorio.store.ui.web

/**
 * Argument key for the start URL read in onCreateView.
 */
const val KEY_URL = "url"
const val REQUEST_PERMISSION_DOWNLOAD = 101
const val REQUEST_PERMISSION_UPLOAD = 102
const val REQUEST_SELECT_FILE = 100
