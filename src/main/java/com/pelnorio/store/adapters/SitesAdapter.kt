/*
 * Adapter that fills each item_site row with a Site's name and passes taps to onSitePicked with
 * the tapped Site. It holds the caller's list by reference, so the caller must notify it after
 * changing that list.
 */
package com.pelnorio.store.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnorio.store.R
import com.pelnorio.store.models.Site

class SitesAdapter(private val sites: List<Site>, private val onSitePicked: (Site) -> Unit): RecyclerView.Adapter<SitesAdapter.SiteViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false)
        return SiteViewHolder(view)
    }

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        holder.nameTextView.text = sites[position].name

        // The position is read when the row is clicked, not when it is bound, so a row that has
        // moved since binding reports its current Site.
        holder.itemView.setOnClickListener { onSitePicked(sites[holder.bindingAdapterPosition]) }
    }

    override fun getItemCount(): Int {
        return sites.size
    }

    class SiteViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.tv_site_name)
    }
}
