/*
 * Inflates activity_offline without a parent and gathers its root, icon and message views into one
 * object. The private constructor leaves inflate as the only way to build one.
 */
package com.pelnorio.store.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelnorio.store.R

/**
 * View binding of activity_offline, written by hand: no build here generates bindings.
 */
class ActivityOfflineBinding private constructor(
    val root: View,
    val icon: ImageView,
    val message: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityOfflineBinding {
            val root = inflater.inflate(R.layout.activity_offline, null, false)
            return ActivityOfflineBinding(root, root.findViewById(R.id.icon), root.findViewById(R.id.message))
        }
    }
}
