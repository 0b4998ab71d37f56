/*
 * Feeds a list view a fixed set of three entries, inflating item_app rows and filling each row's
 * icon, title and subtitle from the entry's resource ids. Rows are recycled. A new row gets a
 * ViewHolder stored in its tag, and a reused row reads that holder back, so each row's child views
 * are looked up only once. The tvAd label is hidden for the Puzzles entry and shown for every
 * other action.
 */
package com.d.jigsaw.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.d.jigsaw.R

internal class AppsAdapter(activity: Activity) : BaseAdapter() {

    private val inflater = LayoutInflater.from(activity)
    private val apps = listOf(
            AppData(R.mipmap.ic_launcher, R.string.app_name, R.string.view_puzzles,
                    AppAction.Puzzles),
            AppData(R.drawable.ic_rate, R.string.rate_title, R.string.rate_subtitle,
                    AppAction.Rate),
            AppData(R.drawable.ic_more_apps, R.string.more_apps_title, R.string.more_apps_subtitle,
                    AppAction.MoreApps))

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, holder) = if (convertView == null) {
            val view = inflater.inflate(R.layout.item_app, parent, false)
            val holder = ViewHolder(view)
            view.tag = holder
            view to holder
        } else {
            // The cast relies on every convertView coming from the inflate branch above, since
            // only those rows carry a ViewHolder tag.
            convertView to convertView.tag as ViewHolder
        }

        val item = getItem(position)

        holder.ivIcon.setImageResource(item.iconResId)
        holder.tvTitle.setText(item.titleResId)
        holder.tvSubtitle.setText(item.subtitleResId)

        // Visibility is set in both branches because a recycled row may still hold the state of
        // the entry it last showed.
        when (item.action) {
            AppAction.Puzzles -> {
                holder.tvAd.visibility = View.GONE
            }
            else -> {
                holder.tvAd.visibility = View.VISIBLE
            }
        }

        return view
    }

    override fun getItem(position: Int) = apps[position]

    /**
     * Ids are simply positions, which stay stable because apps is a read-only list that never
     * changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = apps.size

    inner class ViewHolder(v: View) {
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val tvAd: TextView = v.findViewById(R.id.tvAd)
    }
}
