package com.elmemex.base.baseclass

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over sections: each section is one header row followed by its item rows
 * unless it is folded. Tapping a header folds or unfolds it (onFold). Subclasses create and bind
 * the header and item rows; positions without a row (past the sections) get view type -1.
 */
abstract class BaseSectionAdapter<G, T>(data: List<SectionData<G, T>>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    val data: MutableList<SectionData<G, T>> = ArrayList(data)

    /** Set through setSelectListener; subclasses report header/item selection and taps to it. */
    var itemSelectListener: ItemSelectListener<G, T>? = null

    init {
        updatePositions()
    }

    abstract fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder

    abstract fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder

    abstract fun onBindHeaderViewHolder(holder: RecyclerViewHolder, groupItem: G?, treeData: SectionData<G, T>)

    abstract fun onBindSubItemViewHolder(holder: RecyclerViewHolder, treeData: SectionData<G, T>, subItem: T)

    fun setSelectListener(listener: ItemSelectListener<G, T>?) {
        itemSelectListener = listener
    }

    override fun getItemCount(): Int {
        var count = 0
        for (section in data) count += rowCount(section)
        return count
    }

    override fun getItemViewType(position: Int): Int {
        var start = 0
        for (section in data) {
            val rows = rowCount(section)
            if (position < start + rows) return if (position == start) TYPE_HEADER else TYPE_SUB_ITEM
            start += rows
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return if (viewType == TYPE_HEADER) onCreateHeaderViewHolder(parent) else onCreateSubItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        var start = 0
        for (section in data) {
            val rows = rowCount(section)
            if (position < start + rows) {
                if (position == start) {
                    holder.itemView.setOnClickListener { onFold(!section.isFold, section) }
                    onBindHeaderViewHolder(holder, section.groupData, section)
                } else {
                    onBindSubItemViewHolder(holder, section, section.itemData[position - start - 1])
                }
                return
            }
            start += rows
        }
    }

    /** In a grid, every row but an item (headers, extra rows) takes the whole width. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (getItemViewType(position) == TYPE_SUB_ITEM) 1 else manager.spanCount
        }
    }

    /** Folds (hides the items of) or unfolds a section. */
    open fun onFold(isFold: Boolean, treeData: SectionData<G, T>) {
        if (treeData.isFold == isFold) return
        treeData.isFold = isFold
        updatePositions()
        if (isFold) {
            notifyItemRangeRemoved(treeData.groupPosition + 1, treeData.itemData.size)
        } else {
            notifyItemRangeInserted(treeData.groupPosition + 1, treeData.itemData.size)
        }
    }

    /** Appends a section, then lets onAddHeaderData move it. */
    open fun addHeaderItem(treeData: SectionData<G, T>) {
        data.add(treeData)
        updatePositions()
        notifyItemRangeInserted(treeData.groupPosition, rowCount(treeData))
        onAddHeaderData(treeData)
    }

    /** Called after a section is appended; a subclass may reorder data and call notifyHeaderMoved. */
    open fun onAddHeaderData(treeData: SectionData<G, T>) {}

    /**
     * Tells the list that treeData, shown at its old groupPosition, now starts at toPosition
     * (data is already reordered).
     */
    fun notifyHeaderMoved(treeData: SectionData<G, T>, toPosition: Int) {
        val from = treeData.groupPosition
        val rows = rowCount(treeData)
        updatePositions()
        if (toPosition < from) {
            for (i in 0 until rows) notifyItemMoved(from + i, toPosition + i)
        } else {
            notifyDataSetChanged()
        }
    }

    open fun addSubItem(treeData: SectionData<G, T>, subItem: T) {
        treeData.itemData.add(subItem)
        updatePositions()
        if (data.contains(treeData) && !treeData.isFold) {
            notifyItemInserted(treeData.groupPosition + treeData.itemData.size)
        }
    }

    open fun changeSubItem(treeData: SectionData<G, T>, subItem: T) {
        val index = treeData.itemData.indexOf(subItem)
        if (index >= 0 && data.contains(treeData) && !treeData.isFold) {
            notifyItemChanged(treeData.groupPosition + 1 + index)
        }
    }

    open fun changeHeaderItem(treeData: SectionData<G, T>) {
        if (data.contains(treeData)) notifyItemChanged(treeData.groupPosition)
    }

    /** Replaces all sections. */
    open fun setData(list: List<SectionData<G, T>>) {
        val copy = ArrayList(list)
        data.clear()
        data.addAll(copy)
        updatePositions()
        notifyDataSetChanged()
    }

    private fun rowCount(section: SectionData<G, T>): Int =
        1 + if (section.isFold) 0 else section.itemData.size

    private fun updatePositions() {
        var position = 0
        for (section in data) {
            section.groupPosition = position
            position += rowCount(section)
        }
    }

    interface ItemSelectListener<G, T> {
        fun onSelectHeader(isSelect: Boolean, treeData: SectionData<G, T>)
        fun onSelectSubItem(isSelect: Boolean, treeData: SectionData<G, T>, subItem: T)
        fun onClickSubItem(treeData: SectionData<G, T>, subItem: T)
    }

    interface AllChooserListener {
        fun onChooserChange(isAllSelector: Boolean)
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_SUB_ITEM = 2
    }
}
