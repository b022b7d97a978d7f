/*
 * Shows a flat, mixed list of TitleBean_Group headers and ImageBean thumbnails; in a grid, headers
 * fill a whole row. The last thumbnail carries a "+count" overlay. The count setter can run on any
 * thread, because it posts its view updates to the main handler. Views captured during binding are
 * what the setter later updates. Header check taps and thumbnail taps go to itemOnClick.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group

class PhotoCleanAdapter(val context: Context, val list: List<Any>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * View types chosen in getItemViewType; every non-TitleBean_Group entry gets ITEM_TYPE.
     */
    private val TITLE_TYPE = 1
    private val ITEM_TYPE = 2

    /**
     * Overlay views of the last thumbnail row, stored when that row is bound; they stay null until
     * it is.
     */
    private var countRootView: View? = null
    private var countView: TextView? = null

    var itemOnClick: ItemOnClick<Any>? = null

    /**
     * Stores the value minus 4. For example, setting 10 shows "+6", while setting 3 stores -1 and
     * hides the overlay.
     */
    var count: Int = 0
        set(value) {
            field = value - 4
            // The posted block reads count when it runs on the main thread. If the views are still
            // null nothing happens, and binding applies the count later.
            BaseConstant.mainHandler.post {
                // The setter only ever hides the overlay; showing it again happens when the last
                // row is bound.
                if (count <= 0) {
                    countRootView?.visibility = View.GONE
                }
                countView?.text = "+$count"
            }
        }

    override fun getItemViewType(position: Int): Int {
        return if (list[position] is TitleBean_Group) TITLE_TYPE else ITEM_TYPE
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
        val itemView = if (viewType == TITLE_TYPE) {
            LayoutInflater.from(context).inflate(R.layout.item_photoclean_title_clean, viewGroup, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_photoclean_clean, viewGroup, false)
        }
        return RecyclerViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        if (item is TitleBean_Group) {
            // Headers without an icon fall back to a default mipmap.
            viewHolder.setImage(R.id.icon, item.icon ?: R.mipmap.icon_ljwj)
            viewHolder.setText(R.id.title, item.title)
            viewHolder.setText(R.id.describe, item.describe)
            viewHolder.setImageSelect(R.id.allChoose, item.isCheck)
            // The header's new check state is flipped on the view, copied into the bean, and then
            // reported.
            viewHolder.getView(R.id.allChoose).setOnClickListener { view ->
                view.isSelected = !view.isSelected
                item.isCheck = view.isSelected
                itemOnClick?.onCheckItem(item,view.isSelected)
            }
        } else if (item is ImageBean) {
            // A null or empty path shows a placeholder image instead.
            if (item.absolutePath.isNullOrEmpty()) {
                viewHolder.setImage(R.id.image, R.mipmap.icon_hctp_tpzq)
            } else {
                viewHolder.setImage(R.id.image, item.absolutePath!!)
            }
            // Only the last position shows the "+count" overlay; its views are the ones the setter
            // updates.
            if (position == list.size - 1) {
                countRootView = viewHolder.getView(R.id.view1)
                countView = viewHolder.getView(R.id.count) as TextView
                if (count > 0) {
                    if (countRootView?.visibility == View.GONE) {
                        countRootView?.visibility = View.VISIBLE
                    }
                    countView?.text = "+$count"
                }
            } else viewHolder.getView(R.id.view1).visibility = View.GONE
            viewHolder.itemView.setOnClickListener {
                itemOnClick?.onMyClick(it)
            }
        }
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The full-width header span is installed only if a GridLayoutManager is already set when
        // the adapter is attached.
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                     // Headers take every span and thumbnails take one. With spanCount 4, a header
                     // fills the row and four thumbnails share the next one.
                     return if (getItemViewType(position) == TITLE_TYPE) {
                        manager.spanCount
                    } else {
                        1
                    }
                }
            }
        }
    }
}
