package com.elmemex.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.bean.PayBean
import com.elmemex.measure.R

/**
 * The VIP offers of the pay page. Exactly one offer is selected: tapping one selects it and
 * clears the others (PayActivity buys the one whose getSelect() is true).
 */
class VipRecylerViewAdapter(private val list: List<PayBean>) :
    RecyclerView.Adapter<VipRecylerViewAdapter.VipViewHolder>() {

    class VipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.app_tv_vip_name)
        val price: TextView = view.findViewById(R.id.app_tv_vip_price)
        val select: ImageView = view.findViewById(R.id.app_iv_vip_select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.app_item_vip, parent, false)
        return VipViewHolder(view)
    }

    override fun onBindViewHolder(holder: VipViewHolder, position: Int) {
        val bean = list[position]
        holder.name.text = bean.name
        holder.price.text = String.format("¥%.2f", bean.price)
        holder.select.setImageResource(if (bean.select) R.drawable.icon_vip_select else R.drawable.icon_vip_noselect)
        holder.itemView.isSelected = bean.select
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            for (i in list.indices) {
                list[i].select = i == pos
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = list.size
}
