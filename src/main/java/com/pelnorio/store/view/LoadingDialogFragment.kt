/*
 * Shows a progress dialog that cannot be cancelled, with a message passed in at creation.
 * newInstance stores the message in the fragment arguments, and onCreate reads it back.
 * onCreateDialog, which the fragment lifecycle calls after onCreate, puts the message into the
 * inflated layout. Keeping the message in arguments lets it survive the fragment being recreated.
 */
package com.pelnorio.store.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnorio.store.R

class LoadingDialogFragment : DialogFragment() {
    private var mMessageText: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_login_progress, null, false)
        val message = dialogView.findViewById<TextView>(R.id.progress_message)
        message.text = mMessageText
        return AlertDialog.Builder(context!!, R.style.AppTheme_NoActionBar_TransparentDialog)
                .setView(dialogView)
                .setCancelable(false)
                .create()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was built without newInstance, because arguments would then be
        // null.
        mMessageText = arguments!!.getString(PARAM_MESSAGE_TEXT)
    }

    companion object {

        private val TAG = "dialog_loading"
        private val PARAM_MESSAGE_TEXT = "message_text"

        fun getTAG(): String {
            return TAG
        }

        fun newInstance(messageText: String): LoadingDialogFragment {
            val fragment = LoadingDialogFragment()
            val arguments = Bundle()
            arguments.putString(PARAM_MESSAGE_TEXT, messageText)
            fragment.arguments = arguments
            fragment.isCancelable = false
            return fragment
        }
    }
}
