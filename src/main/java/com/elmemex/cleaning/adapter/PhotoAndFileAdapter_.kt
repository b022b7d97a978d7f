/*
 * Shows files or pictures grouped into sections under TitleBean_Group headers, using a picture
 * layout or a file-row layout depending on isPicture, and adds one extra row when adView is set.
 * Check state works on three levels that are kept in step by the click handlers. Tapping a header
 * sets every item in its section. Tapping an item updates its header once all items in that
 * section agree. Whenever all headers agree, allChooserListener hears about it. Every selection
 * and row tap is passed on to listener. New sections are moved into place so sections stay in
 * descending id order.
 */
package com.elmemex.cleaning.adapter

import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.Constant

class PhotoAndFileAdapter_(
    data: List<SectionData<TitleBean_Group, AllFileBean>>,
    private val isPicture: Boolean = false
) : BaseSectionAdapter<TitleBean_Group, AllFileBean>(data) {

    /**
     * getItemCount adds one row for this while it is non-null, so it should be set before the list
     * is laid out.
     */
    var adView: FrameLayout? = null

    var listener: ItemSelectListener<TitleBean_Group, AllFileBean>? = null
    var allChooserListener: AllChooserListener? = null

    /**
     * Base section rows plus one for the ad slot; for example, 12 rows with adView set gives 13.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + (if (adView == null) 0 else 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        // view type -1 is the ad slot
        return if (viewType == -1) {
            // A full-width wrapper whose height follows the ad view inside it.
            val frameLayout = FrameLayout(parent.context)
            frameLayout.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            adView?.let {
                // A View can have only one parent, and addView throws if it is still attached. So
                // the ad is detached from any earlier wrapper first, and every other child of that
                // wrapper is cleared too.
                if (it.parent is ViewGroup) {
                    (it.parent as ViewGroup).removeAllViews()
                }
                // 300 dp converted to pixels for the current screen; at density 2.0 that is 600
                // px, centered in the wrapper.
                val layoutParams = FrameLayout.LayoutParams(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, parent.context.resources.displayMetrics)
                        .toInt(),
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                it.layoutParams = layoutParams
                frameLayout.addView(it)
            }
            RecyclerViewHolder(frameLayout)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_title_clean, parent, false)
        return RecyclerViewHolder(itemView)
    }

    override fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder {
        var itemView: View = if (isPicture) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_pic_clean, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_file_clean, parent, false)
        }
        return RecyclerViewHolder(itemView)
    }

    override fun onBindHeaderViewHolder(
        holder: RecyclerViewHolder,
        groupItem: TitleBean_Group?,
        treeData: SectionData<TitleBean_Group, AllFileBean>
    ) {
        // A null group binds nothing, so a header row with no group keeps whatever the recycled
        // view showed before.
        groupItem?.let { groupData ->
            holder.setText(R.id.title, groupData.title)
            holder.setImageSelect(R.id.foldIcon, treeData.isFold)
            holder.setImageSelect(R.id.allChoose, groupData.isCheck)
            //文件总大小
            val sum = treeData.itemData.map {
                try {
                    it.fileSize
                } catch (e: Exception) {
                    0L
                }
            }.sum()
            holder.setText(
                R.id.groupSize,
                Formatter.formatFileSize(holder.itemView.context, sum)
            )

            holder.getView(R.id.allChoose).setOnClickListener {
                // The view's selected state is the source of truth here: it is flipped first, then
                // copied into the group and its items.
                it.isSelected = !it.isSelected
                groupItem.isCheck = it.isSelected

                //更改子item选中
                treeData.itemData.toList().forEach { bean ->
                    bean.isCheck = it.isSelected
                }

                //文件夹的方式展示刷新
                if (!treeData.isFold) {
                    // Item rows directly follow their header. For example, a header at position 5
                    // with 3 items redraws rows 6 to 8. A folded section has no item rows, so
                    // nothing is redrawn.
                    notifyItemRangeChanged(treeData.groupPosition + 1, treeData.itemData.size)
                }

                listener?.onSelectHeader(it.isSelected, treeData)

                // Unchecking a header always reports false. Checking one reports true only if
                // every header is now checked; a section with a null group counts as not matching.
                var isAllChooser = false
                //取消选中，全选取消
                if (!it.isSelected) {
                    allChooserListener?.onChooserChange(false)
                } else {
                    //选中
                    isAllChooser = data.toList().all {
                        return@all it.groupData?.isCheck == groupItem.isCheck
                    }
                    if (isAllChooser) {
                        allChooserListener?.onChooserChange(groupItem.isCheck)
                    }
                }

            }
        }
    }

    override fun onBindSubItemViewHolder(
        holder: RecyclerViewHolder,
        treeData: SectionData<TitleBean_Group, AllFileBean>,
        subItem: AllFileBean
    ) {
        if (isPicture) {
            // Document-backed entries load by their uri; all others load by file path.
            if (subItem.isDocumentFile) {
                holder.setImage(R.id.image, subItem.uri)
            } else {
                holder.setImage(R.id.image, subItem.absolutePath)
            }
            // The foreground overlay shows for video formats only.
            if (Constant.VIDEO_FORMAT.contains(subItem.format)) {
                val view = holder.getView(R.id.foreground)
                if (view.visibility != ImageView.VISIBLE) {
                    view.visibility = ImageView.VISIBLE
                }
            } else holder.getView(R.id.foreground).visibility = ImageView.GONE
            holder.setImageSelect(R.id.imageSelect, subItem.isCheck)
            holder.setText(
                R.id.describe,
                Formatter.formatFileSize(holder.itemView.context, subItem.fileSize)
            )
            // Flips this item's check, then brings the header and the whole-list state into line
            // with it.
            holder.getView(R.id.imageSelect).setOnClickListener {
                it.isSelected = !it.isSelected
                subItem.isCheck = it.isSelected

                // If every item in the section now has the same state, the header takes that
                // state. For example, with 3 items and 2 already checked, checking the third
                // checks the header.
                val allMatch = treeData.itemData.all {
                    it.isCheck == subItem.isCheck
                }
                if (allMatch) {
                    treeData.groupData?.isCheck = subItem.isCheck
                    notifyItemChanged(treeData.groupPosition)
                    // Once the header changes, the whole list counts as chosen only if every
                    // header matches the new state.
                    val allItemChooser = data.toList().all {
                        return@all it.groupData?.isCheck == subItem.isCheck
                    }
                    if (allItemChooser) {
                        allChooserListener?.onChooserChange(subItem.isCheck)
                    }
                } else {
                    //组父item有选中
                    if (treeData.groupData?.isCheck == true) {
                        treeData.groupData?.isCheck = false
                        notifyItemChanged(treeData.groupPosition)
                        val allItemChooser = data.toList().any {
                            return@any it.groupData?.isCheck == subItem.isCheck
                        }
                        if (allItemChooser) {
                            allChooserListener?.onChooserChange(false)
                        }
                    }
                }
                listener?.onSelectSubItem(it.isSelected, treeData, subItem)
            }
        } else {
            // A file row, with the same check propagation as the picture branch but bound to the
            // fileCheck view.
            holder.setImage(R.id.fileIcon, subItem.fileIcon)
            holder.setText(R.id.fileName, subItem.fileName)
            holder.setText(R.id.fileSize, subItem.fileSizeString)
            holder.setText(R.id.fileDate, subItem.fileDate)
            holder.setImageSelect(R.id.fileCheck, subItem.isCheck)
            holder.getView(R.id.fileCheck).setOnClickListener {
                it.isSelected = !it.isSelected
                subItem.isCheck = it.isSelected

                val allMatch = treeData.itemData.all {
                    it.isCheck == subItem.isCheck
                }
                if (allMatch) {
                    treeData.groupData?.isCheck = subItem.isCheck
                    notifyItemChanged(treeData.groupPosition)
                    val allItemChooser = data.toList().all {
                        return@all it.groupData?.isCheck == subItem.isCheck
                    }
                    if (allItemChooser) {
                        allChooserListener?.onChooserChange(subItem.isCheck)
                    }
                } else {
                    //组父item有选中
                    if (treeData.groupData?.isCheck == true) {
                        treeData.groupData?.isCheck = false
                        notifyItemChanged(treeData.groupPosition)
                        val allItemChooser = data.toList().any {
                            return@any it.groupData?.isCheck == subItem.isCheck
                        }
                        if (allItemChooser) {
                            allChooserListener?.onChooserChange(false)
                        }
                    }
                }

                listener?.onSelectSubItem(it.isSelected, treeData, subItem)
            }
        }

        // A tap on the row itself is reported separately from a tap on its check view.
        holder.itemView.setOnClickListener {
            listener?.onClickSubItem(treeData, subItem)
        }
    }

    /**
     * Redraws the header after the base fold so its fold icon matches the section's isFold state.
     */
    override fun onFold(isFold: Boolean, treeData: SectionData<TitleBean_Group, AllFileBean>) {
        super.onFold(isFold, treeData)
        notifyItemChanged(treeData.groupPosition)
    }

    override fun addSubItem(treeData: SectionData<TitleBean_Group, AllFileBean>, subItem: AllFileBean) {
        super.addSubItem(treeData, subItem)
        // Adding an item changes the section's total size, so the header is refreshed.
        changeHeaderItem(treeData)
    }

    override fun onAddHeaderData(treeData: SectionData<TitleBean_Group, AllFileBean>) {
        // Treats the new section as the last entry and moves it only when the entry before it has
        // a smaller or equal id. It goes in front of the first section with a smaller id. For
        // example, ids [9,5,3] plus a new 7 becomes [9,7,5,3].
        if (data.size > 1 && data[data.size - 2].id <= treeData.id) {
            for ((index, node) in data.withIndex()) {
                if (treeData.id > node.id) {
                    data.remove(treeData)
                    data.add(index, treeData)
                    notifyHeaderMoved(treeData, node.groupPosition)
                    break
                }
            }
        }
    }
}
