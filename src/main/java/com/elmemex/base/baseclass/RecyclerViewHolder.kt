/*
 * Binds row views for adapters: each setter looks its view up through getView and casts it to the
 * widget type it needs. Path and uri images load asynchronously through Glide bound to the item
 * view. Resource, bitmap and drawable images are set directly.
 */
package com.elmemex.base.baseclass

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * A holder that finds its child views by id once and sets their text, image and selected state.
 * Paths and uris are loaded with Glide.
 */
open class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    /**
     * The first call for an id searches the row and caches the result in views, so rebinding a
     * recycled holder skips the search.
     */
    fun getView(id: Int): View {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        return view
    }

    fun setText(id: Int, text: CharSequence?) {
        (getView(id) as TextView).text = text
    }

    fun setImage(id: Int, path: String?) {
        // Glide replaces any earlier load into the same ImageView, so a recycled row doesn't keep
        // showing a stale image.
        Glide.with(itemView).load(path).into(getView(id) as ImageView)
    }

    fun setImage(id: Int, uri: Uri?) {
        Glide.with(itemView).load(uri).into(getView(id) as ImageView)
    }

    fun setImage(id: Int, @DrawableRes res: Int) {
        (getView(id) as ImageView).setImageResource(res)
    }

    fun setImage(id: Int, bitmap: Bitmap?) {
        (getView(id) as ImageView).setImageBitmap(bitmap)
    }

    fun setImage(id: Int, drawable: Drawable?) {
        (getView(id) as ImageView).setImageDrawable(drawable)
    }

    fun setViewSelect(id: Int, select: Boolean) {
        getView(id).isSelected = select
    }

    fun setImageSelect(id: Int, select: Boolean) {
        (getView(id) as ImageView).isSelected = select
    }
}
