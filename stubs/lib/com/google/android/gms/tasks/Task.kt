/*
 * Stand-in for Google Play services' Task (not served here), for the Remote Config stand-in:
 * the work is done when the task is made, so a listener runs as soon as it is added.
 */
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    val isSuccessful: Boolean = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
