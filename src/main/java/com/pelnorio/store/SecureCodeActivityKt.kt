package com.pelnorio.store

/**
 * Intent extra keys for the credentials saved after a successful confirm.
 */
const val USERNAME = "username"

const val PASSWORD = "password"

/**
 * Result sent when the forgot dialog is confirmed. It differs from RESULT_OK (-1) and
 * RESULT_CANCELED (0).
 */
const val RESULT_CLOSED = -11
