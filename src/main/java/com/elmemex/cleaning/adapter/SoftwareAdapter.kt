/*
 * Shows a flat, mixed list of elements. Each TitleBean_Group gets a title row, and any other
 * element gets the app layout but is bound only if it is an AppBean. Once setAdView has been
 * called, one extra ad row follows at the end. Check-mark taps store the new state in the bean and
 * report it: titles through onGroupTitleCheck with the group id, apps through onCheckItem. A
 * title's check mark doesn't change its apps here; that is left to the listener.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString

/**
 * Lists apps or APK files (AppBean) under their group titles (TitleBean_Group), straight from the
 * given list, each with a check mark; an ad container set by setAdView follows as a last row.
 */
class SoftwareAdapter(val context: Context, val list: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_AD = -1
        private const val TYPE_TITLE = 1
        private const val TYPE_APP = 2
    }

    private var itemOnClick: ItemOnClick<Any>? = null
    private var adView: FrameLayout? = null

    fun setItemOnClick(itemOnClick: ItemOnClick<Any>) {
        this.itemOnClick = itemOnClick
    }

    fun setAdView(adView: FrameLayout) {
        this.adView = adView
        notifyDataSetChanged()
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * With 5 list elements and an ad view set, the count is 6 and position 5 is the ad row.
     */
    override fun getItemCount(): Int = list.size + (if (adView == null) 0 else 1)

    override fun getItemViewType(position: Int): Int {
        if (position >= list.size) return TYPE_AD
        return if (list[position] is TitleBean_Group) TYPE_TITLE else TYPE_APP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            TYPE_AD -> Holder(FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            TYPE_TITLE -> Holder(inflater.inflate(R.layout.item_clnlib_software_title, parent, false))
            else -> Holder(inflater.inflate(R.layout.item_clnlib_software_app, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position >= list.size) {
            val container = view as FrameLayout
            val ad = adView ?: return
            // A view can have only one parent, so the ad is detached from wherever it sits, such
            // as an earlier recycled container, before being added. If it is already in this
            // container, nothing changes.
            if (ad.parent !== container) {
                (ad.parent as? ViewGroup)?.removeView(ad)
                container.removeAllViews()
                container.addView(ad)
            }
            return
        }
        when (val item = list[position]) {
            is TitleBean_Group -> {
                view.findViewById<TextView>(R.id.clnlib_title).text = item.title
                view.findViewById<TextView>(R.id.clnlib_count).text =
                    context.getString(R.string.clnlib_item_count, item.itemCount)
                val check = view.findViewById<ImageView>(R.id.clnlib_check)
                check.isSelected = item.isCheck
                check.setOnClickListener {
                    it.isSelected = !it.isSelected
                    item.isCheck = it.isSelected
                    itemOnClick?.onGroupTitleCheck(item.id, it.isSelected)
                }
            }
            is AppBean -> {
                val icon = view.findViewById<ImageView>(R.id.clnlib_icon)
                when {
                    // The drawable wins over the bitmap; with neither, the generic APK icon shows.
                    item.iconDrawable != null -> icon.setImageDrawable(item.iconDrawable)
                    item.iconBitmap != null -> icon.setImageBitmap(item.iconBitmap)
                    else -> icon.setImageResource(R.drawable.clnlib_ic_file_apk)
                }
                view.findViewById<TextView>(R.id.clnlib_name).text = item.label
                // The version name is shown as "v1.2" when known; otherwise the row shows whether
                // the app is installed.
                view.findViewById<TextView>(R.id.clnlib_info).text = item.versionName?.let { "v$it" }
                    ?: context.getString(if (item.isInstall) R.string.alreadyInstalled else R.string.NotInstalled)
                val otherSize = item.otherSize
                // Apps with otherSize set show that size instead of fileSize.
                view.findViewById<TextView>(R.id.clnlib_size).text =
                    getSizeString(if (item.isApp && otherSize != null) otherSize else item.fileSize)
                val check = view.findViewById<ImageView>(R.id.clnlib_check)
                check.isSelected = item.isCheck
                check.setOnClickListener {
                    it.isSelected = !it.isSelected
                    item.isCheck = it.isSelected
                    itemOnClick?.onCheckItem(item, it.isSelected)
                }
                // Only app rows respond to a tap on the row itself; title rows respond only to
                // their check mark.
                view.setOnClickListener { itemOnClick?.onMyClick(it, item) }
            }
        }
    }
}
