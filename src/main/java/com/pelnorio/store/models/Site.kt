package com.pelnorio.store.models

/**
 * A store the user can pick: its display name and its base URL (scheme, host and any port).
 */
data class Site(val name: String, val url: String)
