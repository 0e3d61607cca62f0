/*
 * Shows a titleless dialog listing the sites that RemoteConfigHelper.getAvailableSites returns;
 * tapping one hands that Site to the callback given to newInstance and closes the dialog. The
 * callback and the cancelable flag are set only in newInstance, so the fragment must be made
 * through it. The fragment and SitesAdapter share one list object, so refilling that list and
 * notifying the adapter is enough to update the rows.
 */
package com.pelnorio.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnorio.store.adapters.SitesAdapter
import com.pelnorio.store.models.Site
import com.pelnorio.store.utils.RemoteConfigHelper

class SitePickerDialogFragment : DialogFragment() {

    private lateinit var sitesRecyclerView: RecyclerView
    private lateinit var sitesAdapter: SitesAdapter
    /**
     * The adapter holds this same list object, so it is refilled in place rather than replaced.
     */
    private lateinit var sites: MutableList<Site>
    private var isCancelablePickerDialog: Boolean = false
    /**
     * It stays uninitialized unless newInstance set it, which is what the check in onCreate tests
     * for.
     */
    private lateinit var onSitePicked: (Site) -> Unit

    companion object {
        @JvmStatic
        fun newInstance(onSitePicked: (Site) -> Unit, isCancelable: Boolean) : SitePickerDialogFragment {
            val fragment = SitePickerDialogFragment()
            fragment.onSitePicked = onSitePicked
            fragment.isCancelablePickerDialog = isCancelable
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE,
            R.style.AppTheme_NoActionBar_TransparentDialog)
        // A copy restored by the system, after a rotation say, has no callback from newInstance,
        // so it closes; its host opens the picker again where it needs one.
        if (!::onSitePicked.isInitialized) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_site_picker_dialog, container, false)
        // The flag defaults to false, so unless the caller asked otherwise, back presses and
        // outside taps do not close the dialog.
        setCancelable(isCancelablePickerDialog)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This order matters: initData attaches the adapter to the RecyclerView that initUI finds,
        // and initSitesData then fills the list that adapter reads.
        initUI(view)
        initData()
        initSitesData()
    }

    private fun initData() {
        sites = ArrayList()
        // The callback runs before dismiss, so the caller gets the site while the dialog is still
        // attached.
        sitesAdapter = SitesAdapter(sites) { site ->
            onSitePicked(site)
            dismiss()
        }
        sitesRecyclerView.adapter = sitesAdapter
    }

    private fun initSitesData() {
        // Clearing first means that a second call replaces the rows rather than adding duplicates.
        sites.clear()
        sites.addAll(RemoteConfigHelper.getAvailableSites())
        sitesAdapter.notifyDataSetChanged()
    }

    private fun initUI(view: View) {
        sitesRecyclerView = view.findViewById(R.id.rv_sites)
        sitesRecyclerView.layoutManager = LinearLayoutManager(requireContext())
    }
}
