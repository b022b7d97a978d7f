package com.elmemex.cleaning.view.spinner

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A drop-down list of items shown under anchor. Picking one puts its text on the anchor (when it
 * is a TextView), closes the list and tells the listener the item's position.
 */
class MySpinner(context: Context?, private val anchor: View, private val items: List<String>) {
    private val context: Context = context ?: anchor.context
    private var onMyClickItem: ((Int) -> Unit)? = null
    private var popupWindow: PopupWindow? = null

    fun setOnMyClickItem(onMyClickItem: (position: Int) -> Unit) {
        this.onMyClickItem = onMyClickItem
    }

    fun showPopupWindow() {
        val window = popupWindow ?: createPopupWindow().also { popupWindow = it }
        if (!window.isShowing) window.showAsDropDown(anchor)
    }

    private fun createPopupWindow(): PopupWindow {
        val listView = ListView(context)
        listView.setBackgroundColor(Color.WHITE)
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
        val window = PopupWindow(listView, maxOf(anchor.width, (140 * context.resources.displayMetrics.density).toInt()),
            ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        window.isOutsideTouchable = true
        listView.setOnItemClickListener { _, _, position, _ ->
            if (anchor is TextView) anchor.text = items[position]
            window.dismiss()
            onMyClickItem?.invoke(position)
        }
        return window
    }
}
