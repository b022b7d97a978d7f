/*
 * Flattens a map of day key to file-type key to item list into one RecyclerView list of group
 * headers, images, files and APKs. A position is resolved by walking day keys in ascending order
 * and, within each day, file-type keys by descending lastModified, adding list sizes until the
 * position falls inside a list. getItem stores the matched day key, type key and index in shared
 * fields, and onBindViewHolder copies them right after its call so the check listener can report
 * that triple through itemOnClick. Under a GridLayoutManager, images take 2 spans and every other
 * row 6.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.AppBean
import com.elmemex.cleaning.bean.FileBean
import com.elmemex.cleaning.bean.FileTypeKey
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean_Group

class LatelyAdapter(val context: Context, val map: Map<Int, Map<FileTypeKey, List<Any>>>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    var itemOnClick: ItemOnClick<Any>? = null

    /**
     * Holds the total from the last getItemCount call and is not read anywhere else.
     */
    private var count: Int = 0

    /**
     * Set by getItem only when a lookup succeeds and reset to null by every lookup, including
     * those made through getItemViewType, so these must be read straight after the getItem call
     * they belong to.
     */
    private var currentDayKey: Int? = null
    private var currentFileTypeKey: FileTypeKey? = null
    private var currentPos: Int? = null

    /**
     * Keys match the values getItemViewType returns; a type with no entry, such as 0 for an
     * unrecognised item, falls back to item_late_clean in onCreateViewHolder.
     */
    private val typeItemResMap = mapOf(
        Pair(1, R.layout.item_lately_title_clean),     //分组
        Pair(2, R.layout.item_pic_clean),              //图片
        Pair(3, R.layout.item_late_clean),             //文件
        Pair(4, R.layout.item_late_clean),             //Apk
        Pair(5, R.layout.item_late_clean),
        Pair(10, R.layout.item_more_clean)             //更多
    )

    override fun getItemViewType(position: Int): Int {
        // Each call runs getItem, so it also overwrites the shared position fields.
        return when (getItem(position)) {
            is TitleBean_Group -> 1
            is ImageBean -> 2
            is AllFileBean -> 3
            is AppBean -> 4
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(context).inflate(typeItemResMap.getOrElse(viewType) {
                R.layout.item_late_clean
            }, parent, false)
        )
    }


    override fun getItemCount(): Int {
        // Reset first so repeated calls do not add to the previous total; day 1 with lists of 3
        // and 2 plus day 2 with 4 gives 9.
        count = 0
        for ((_, typeMap) in map) {
            for ((_, list) in typeMap) {
                count += list.size
            }
        }
        return count
    }

    /**
     * 获取指定位置的Item
     */
    private fun getItem(position: Int): Any? {
        currentPos = null
        currentFileTypeKey = null
        currentDayKey = null
        var tempPos = 0
        // Negating lastModified sorts type keys newest first. Example: day 1 with A (3 items) then
        // B (2) and position 4: after A tempPos is 3, not above 4; after B it is 5, so pos = 4 - 5
        // + 2 = 1 and B[1] is returned.
        map.keys.sortedBy { it }.forEach { dayKey ->
            map[dayKey]?.keys?.sortedWith(Comparator { o1, o2 ->
                compareValues(-o1.lastModified, -o2.lastModified)
            })
                ?.forEach { fileTypeKey ->
                    val size = map[dayKey]?.get(fileTypeKey)?.size
                    if (size != null) {
                        tempPos += size
                        //若容量超过
                        if (tempPos > position) {
                            val pos = position - tempPos + size
                            val item = map[dayKey]?.get(fileTypeKey)
                            // A list whose size changed between the size read and this read yields
                            // null instead of an out-of-range access.
                            return if (item != null && pos >= 0 && pos < item.size) {
                                currentDayKey = dayKey
                                currentFileTypeKey = fileTypeKey
                                currentPos = pos
                                item[pos]
                            } else null
                        }
                    }
                }
        }
        // Positions past the total land here, which gives view type 0.
        return null
    }

    override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
        val item = getItem(position)

        // Copied into locals so the listener keeps this row's keys rather than whatever a later
        // lookup writes.
        val finalDayKey = currentDayKey
        val finalFileTypeKey = currentFileTypeKey
        val finalCurrentPos = currentPos

        // Each branch binds its views and yields the id of its selection view; -1 means no
        // listeners are attached.
        val isCheckViewId = when (item) {
            is TitleBean_Group -> {
                viewHolder.setText(R.id.title, item.title)
                viewHolder.setText(R.id.describe, item.describe)
                viewHolder.setViewSelect(R.id.allChoose, item.isCheck)
                R.id.allChoose
            }
            is ImageBean -> {
                viewHolder.setImage(R.id.image, item.absolutePath)
                viewHolder.setViewSelect(R.id.imageSelect, item.isCheck)
                R.id.imageSelect
            }
            is AllFileBean -> {
                viewHolder.setImage(R.id.icon, item.fileIcon)
                viewHolder.setText(R.id.name, item.fileName)
                viewHolder.setViewSelect(R.id.check, item.isCheck)
                R.id.check
            }
            is AppBean -> {
                val iconBitmap = item.iconBitmap
                if (iconBitmap != null) {
                    viewHolder.setImage(R.id.icon, iconBitmap)
                } else {
                    viewHolder.setImage(R.id.icon, R.drawable.ic_apk_no_icon)
                }
                viewHolder.setText(R.id.name, item.label)
                val versionName = item.versionName
                if (versionName != null) {
                    viewHolder.setText(R.id.describe, versionName)
                } else {
                    // With no version name, the row shows whether the APK is installed.
                    viewHolder.setText(R.id.describe, if (item.isInstall) "已安装" else "未安装")
                }
                viewHolder.setViewSelect(R.id.check, item.isCheck)
                R.id.check
            }
            else -> -1
        }
        if (isCheckViewId != -1) {
            // Listeners are attached only if itemOnClick is already set when the row is bound.
            if (itemOnClick != null) {
                viewHolder.itemView.setOnClickListener {
                    // A whole-row click is forwarded only for FileBean items; other rows ignore
                    // it.
                    item?.let { item ->
                        if (item is FileBean) {
                            itemOnClick?.onMyClick(it, item)
                        }
                    }
                }
                viewHolder.getView(isCheckViewId).setOnClickListener { v ->
                    v.isSelected = !v.isSelected
                    itemOnClick?.let { itemOnClick ->
                        if (finalDayKey != null && finalFileTypeKey != null && finalCurrentPos != null) {
                            itemOnClick.onGroupItemCheck(
                                finalDayKey,
                                finalFileTypeKey,
                                finalCurrentPos,
                                v.isSelected
                            )
                        }
                    }
                }
            }
        }
    }

    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * Span sizes apply only when the RecyclerView already has a GridLayoutManager at attach time.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        layoutManager = recyclerView.layoutManager
        layoutManager.let {
            if (it is GridLayoutManager) {
                it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (getItemViewType(position)) {
                            // With a span count of 6, headers and file rows fill the width while
                            // three images share a row.
                            1 -> 6
                            2 -> 2
                            else -> 6
                        }
                    }
                }
            }
        }
    }
}
