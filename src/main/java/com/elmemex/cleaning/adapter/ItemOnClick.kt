package com.elmemex.cleaning.adapter

import android.view.View
import com.elmemex.cleaning.bean.FileTypeKey

/**
 * What the cleaning lists report to their screen; every method does nothing unless overridden.
 */
interface ItemOnClick<T> {
    /** An item's row was tapped. */
    fun onMyClick(view: View, t: T) {}

    fun onMyClick(t: T) {}

    /** An item was checked or unchecked. */
    fun onCheckItem(t: T, isCheck: Boolean) {}

    /**
     * An entry of a recent-files group was checked or unchecked: position 0 is the group's title,
     * the files follow it.
     */
    fun onGroupItemCheck(day: Int, fileTypeKey: FileTypeKey, position: Int, isCheck: Boolean) {}

    /** A group's title (by the group's id) was checked or unchecked. */
    fun onGroupTitleCheck(group: Int, isCheck: Boolean) {}
}
