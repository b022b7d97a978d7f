/*
 * Binds AllFileBean rows from data, its only source of rows; setData replaces it and addItem
 * appends to it, each with the matching notify call. Row taps and check-mark taps go to the
 * ItemOnClick set by setItemOnClick. The check-mark state is also written back into the bean, so a
 * later rebind shows it again.
 */
package com.elmemex.cleaning.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.AllFileBean
import java.io.File

/**
 * Lists files (a copy of the list given) with their icon or thumbnail, name, size and date, and a
 * check mark. type tells what kind of list it is (BigFileActivity.BIG).
 */
class BigFileAdapter(val context: Context, list: List<AllFileBean>, val type: Int) :
    RecyclerView.Adapter<BigFileAdapter.Holder>() {

    val data = ArrayList<AllFileBean>(list)
    private var itemOnClick: ItemOnClick<AllFileBean>? = null

    fun setItemOnClick(itemOnClick: ItemOnClick<AllFileBean>) {
        this.itemOnClick = itemOnClick
    }

    fun setData(list: List<AllFileBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /** Adds the file at the end, unless it is listed already. */
    fun addItem(bean: AllFileBean) {
        // Duplicates are judged by the beans' equals.
        if (data.contains(bean)) return
        data.add(bean)
        notifyItemInserted(data.size - 1)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.clnlib_icon)
        val name: TextView = view.findViewById(R.id.clnlib_name)
        val info: TextView = view.findViewById(R.id.clnlib_info)
        val check: ImageView = view.findViewById(R.id.clnlib_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_clnlib_bigfile, parent, false))
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = data[position]
        // Pictures and videos load a thumbnail from the path, showing the type icon until it
        // arrives. Other files clear any pending Glide load first, so a recycled row's earlier
        // thumbnail can't replace the icon.
        if (bean.isPicture || bean.isVideo) {
            Glide.with(context).load(File(bean.absolutePath)).placeholder(bean.fileIcon).into(holder.icon)
        } else {
            Glide.with(context).clear(holder.icon)
            holder.icon.setImageResource(bean.fileIcon)
        }
        holder.name.text = bean.fileName
        holder.info.text = "${bean.fileSizeString}  ${bean.fileDate}"
        holder.check.isSelected = bean.isCheck
        // The listener is set on every bind so it captures this row's bean. The view's new
        // selected state is what is stored in isCheck.
        holder.check.setOnClickListener {
            it.isSelected = !it.isSelected
            bean.isCheck = it.isSelected
            itemOnClick?.onCheckItem(bean, it.isSelected)
        }
        holder.itemView.setOnClickListener { itemOnClick?.onMyClick(it, bean) }
    }
}
