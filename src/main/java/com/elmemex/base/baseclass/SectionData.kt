package com.elmemex.base.baseclass

/**
 * One section of a BaseSectionAdapter: a header value (groupData) and its items. groupPosition is
 * the header's adapter position, kept up to date by the adapter; id is free for callers (e.g.
 * sorting sections).
 */
open class SectionData<G, T> {
    var groupData: G? = null
    val itemData: MutableList<T> = ArrayList()
    var isFold: Boolean = false
    var groupPosition: Int = 0
    var id: Int = 0

    /** Removes the given items from this section's own item list. */
    open fun removeAllItem(items: Collection<T>) {
        itemData.removeAll(items)
    }
}
