/*
 * Base for gallery adapters that show asset previews in item_gallery cells, each overlaid with a
 * lock or solved badge taken from JigsawApp.prefs. Subclasses may place other items between
 * previews, so every lookup goes through getItemPosition, which maps an adapter position to an
 * index in previews. getItem and the lock and solved checks all use that index. setPreviews
 * replaces the list and notifies the view, which then asks getView for each position.
 */
package com.d.jigsaw.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.util.AssetPreview

internal abstract class BaseGalleryAdapter(private val mainActivity: MainActivity) : BaseAdapter() {

    companion object {
        /**
         * One ad slot is meant for each SHOW_AD_EVERY positions, and the VT_ constants are the
         * view types an item can have.
         */
        const val SHOW_AD_EVERY = 7
        const val VT_IMG = 0
        const val VT_AD = 1
        const val VT_COUNT = 2
    }

    protected val inflater = LayoutInflater.from(mainActivity)
    protected val previews = mutableListOf<AssetPreview>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getItemView(position, convertView, parent)
    }

    protected fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, holder) = if (convertView == null) {
            val view = inflater.inflate(R.layout.item_gallery, parent, false)
            val holder = ViewHolder(view)
            view.tag = holder
            view to holder
        } else {
            convertView to convertView.tag as ViewHolder
        }

        val asset = getItem(position)

        // Clearing first keeps a recycled cell from showing the previous asset's bitmap while the
        // model sets the new one.
        holder.ivPreview.setImageBitmap(null)
        mainActivity.model.setPreviewBitmapTo(asset, holder.ivPreview)

        when {
            // Locked wins over solved. Both checks use the preview index, not the raw adapter
            // position.
            JigsawApp.prefs.isImageLocked(getItemPosition(position)) -> {
                holder.vLockBg.visibility = View.VISIBLE
                holder.ivLock.visibility = View.VISIBLE
                holder.ivLock.setImageResource(R.drawable.ic_lock)
            }
            JigsawApp.prefs.isImageSolved(getItemPosition(position)) -> {
                holder.vLockBg.visibility = View.GONE
                holder.ivLock.visibility = View.VISIBLE
                holder.ivLock.setImageResource(R.drawable.ic_solved)
            }
            else -> {
                holder.vLockBg.visibility = View.GONE
                holder.ivLock.visibility = View.GONE
            }
        }

        return view
    }

    override fun getCount() = previews.size

    override fun getItem(adapterPosition: Int) = previews[getItemPosition(adapterPosition)]

    /**
     * Indexes previews directly and skips the position mapping, so callers must pass a preview
     * index.
     */
    fun getItemWithIndex(index: Int) = previews[index]

    abstract fun getItemPosition(position: Int): Int

    /**
     * Declaring two types lets the framework keep separate recycle pools, so an ad view is never
     * handed back as an image cell.
     */
    override fun getViewTypeCount() = VT_COUNT

    /**
     * Copies the given elements into previews, so later changes to images do not reach the
     * adapter.
     */
    open fun setPreviews(images: List<AssetPreview>) {
        previews.clear()
        if (images.isNotEmpty()) {
            previews.addAll(images)
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int) = position.toLong()

    inner class ViewHolder(v: View) {
        val ivPreview: ImageView = v.findViewById(R.id.ivPreview)
        val vLockBg: View = v.findViewById(R.id.vLockBg)
        val ivLock: ImageView = v.findViewById(R.id.ivLock)
    }
}
