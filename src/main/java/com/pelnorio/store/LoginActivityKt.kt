package com.pelnorio.store

const val INITIAL_APP = "initial_app"
const val FORCE_SHOW_SITE_PICKER = "force_show_site_picker"
/**
 * Request codes must stay distinct so results can be told apart.
 */
const val SECURE_REQUEST_CODE = 1
const val REQUEST_CODE_AUTH0 = 2
