/*
 * Back-press callback returning a Boolean; its meaning is left to callers.
 */
package com.pelnorio.store.utils

interface IOnBackPressed {

    fun onBackPressed(): Boolean
}
