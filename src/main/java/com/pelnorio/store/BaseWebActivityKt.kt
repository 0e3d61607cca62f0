package com.pelnorio.store

/**
 * This is the intent extra read by the theme receiver. It is treated as false when absent.
 */
const val KEY_CLOSEABLE = "closeable"
