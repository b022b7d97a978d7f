/*
 * Builds one card of a photo-cleaning screen: a title row and a four-column grid that previews at
 * most four images from a fixed list. Callers must call initView before the grid shows anything,
 * because that step creates the adapter; until then, changes to count only record the new value.
 * The adapter keeps the views of the fourth cell, and both the count observer and onBindViewHolder
 * write to them to show a "+N" overlay for images beyond four. A tap on any cell runs the shared
 * allItemViewCilckRun callback.
 */
package com.elmemex.cleaning.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import kotlin.properties.Delegates

class PhotoCleanItemView(val context: Context, val titleBean: TitleBean, val images: List<ImageBean>) {

    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Inflated with no parent, so the layout's root params are not applied here; a caller must add
     * view to a container.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.item_photoclean_view_clean, null)
    val title1: TextView by lazy { view.findViewById<TextView>(R.id.title1) }
    val describe: TextView by lazy { view.findViewById<TextView>(R.id.describe) }
    val icon:ImageView by lazy { view.findViewById<ImageView>(R.id.icon) }
    val allChoose: ImageView by lazy { view.findViewById<ImageView>(R.id.allChoose) }
    val smallLoding: SmallLoding by lazy { view.findViewById<SmallLoding>(R.id.smallLoding) }
    val recyclerView: RecyclerView by lazy { view.findViewById<RecyclerView>(R.id.recyclerView) }
    val isFind: TextView by lazy { view.findViewById<TextView>(R.id.isFind) }
    var allItemViewCilckRun: () -> Unit = {}
    /**
     * Starts at images.size and reacts only when the value changes: above four it shows the
     * overlay with "+(newValue - 4)", so 7 gives "+3"; otherwise it hides the overlay. Until the
     * fourth cell is bound, the adapter references are null and nothing visible changes.
     */
    var count: Int by Delegates.observable(images.size) {
        property, oldValue, newValue ->
        if (oldValue != newValue) {
            if (newValue > 4){
                if (adapter != null && adapter?.countRootView != null && adapter!!.countRootView!!.visibility == View.VISIBLE){

                }else{
                    adapter?.countRootView?.visibility = View.VISIBLE
                }
                adapter?.countView?.text = "+${newValue - 4}"
            }else{
                if (adapter != null && adapter?.countRootView != null && adapter!!.countRootView!!.visibility == View.GONE){
                }else{
                    adapter?.countRootView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Recycview适配器
     */
    var adapter: PhotoAdapter? = null
        private set
    inner class PhotoAdapter : RecyclerView.Adapter<RecyclerViewHolder>(){

        var countView: TextView? =null
        var countRootView: View?=null

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerViewHolder {
            return RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photoclean_clean,viewGroup,false))

        }

        override fun getItemCount(): Int {
            // Caps the grid at four cells, which is one full row of the four-column layout.
            return if (images.size<=4){
                images.size
            }else{
                4
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            val bean = images[position]
            // A null or empty path falls back to the placeholder mipmap.
            if (bean.absolutePath != null && bean.absolutePath!!.isNotEmpty()){
                viewHolder.setImage(R.id.image,bean.absolutePath!!)
            }else{
                viewHolder.setImage(R.id.image,R.mipmap.icon_hctp_tpzq)
            }
            viewHolder.itemView.setOnClickListener { allItemViewCilckRun() }

            // Position 3 is the last visible cell, so its overlay views are kept for later updates
            // from count.
            if (position == 3){
                countRootView = viewHolder.getView(R.id.view1)
                countView = viewHolder.getView(R.id.count) as TextView
                if (images.size > 4 || count > 4){
                    if (countRootView != null && countRootView!!.visibility == View.VISIBLE){
                    }else{
                        countRootView?.visibility = View.VISIBLE
                    }
                    // Uses the larger of images.size and count; for example, 6 images with count 9
                    // gives "+5".
                    val maxOrNull = listOf(images.size, count).maxOrNull() ?: return
                    countView?.text = "+${maxOrNull - 4}"
                }
            }
        }
    }

    fun initView() {
        initTitleView()
        initRecyClerView()

    }

    private fun initRecyClerView() {
        // Four columns match the four-item cap in getItemCount, so the previews fill exactly one
        // row.
        val gridLayoutManager = GridLayoutManager(context,4)
        recyclerView.layoutManager = gridLayoutManager
        adapter = PhotoAdapter()
        recyclerView.adapter = adapter
    }

    private fun initTitleView() {
        title1.text = titleBean.title
        describe.text = titleBean.describe
        // When titleBean.icon is null, the icon keeps whatever image the layout gives it.
        if (titleBean.icon != null){
            icon.setImageResource(titleBean.icon!!)
        }
    }
}
