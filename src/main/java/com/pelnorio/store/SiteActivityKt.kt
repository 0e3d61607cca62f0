@file:JvmName("SiteActivityKt")

package com.pelnorio.store

/**
 * Preference file and key recording whether the site help dialog has already been shown.
 */
const val ON_BOARDING_DONE_PREF_NAME = "on_boarding_done"

const val ON_BOARDING_DONE_PREF_KEY_NAME = "on_boarding_done_key"
