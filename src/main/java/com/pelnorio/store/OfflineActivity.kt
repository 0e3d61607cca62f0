/*
 * Shown while the device is offline. It themes its icon, message and background, and closes itself
 * once the connection returns.
 */
package com.pelnorio.store

import android.os.Bundle
import com.pelnorio.store.databinding.ActivityOfflineBinding
import com.pelnorio.store.extensions.setupOfflineMessage
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.models.Theme

class OfflineActivity : BaseActivity() {

    private lateinit var binding : ActivityOfflineBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOfflineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyTheme()
    }

    /**
     * A private no-argument overload, so the base applyTheme(Boolean) action-bar theming does not
     * run here.
     */
    private fun applyTheme() {
        binding.icon.setupTint()
        binding.message.setupOfflineMessage(getString(R.string.offline_message))
        binding.root.setBackgroundColor(Theme.navigationBarBackgroundColor)

    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // The base call still recolours the status bar and sends the refresh broadcast before
        // finish returns to the previous screen.
        super.onNetworkConnectionChanged(isConnected)
        if (isConnected) {
            finish()
        }
    }
}
