/*
 * Stand-in for Firebase's Kotlin entry point (Firebase is not served here); see
 * com.google.firebase.remoteconfig.FirebaseRemoteConfig.
 */
package com.google.firebase.ktx

object Firebase
