/*
 * Binds a sectioned junk list through BaseSectionAdapter, with TitleBean_Group headers and
 * GarbageBean sub-items. Check state lives in the beans and is kept consistent both ways: checking
 * a header sets every app under it, and checking an app recomputes whether the header is fully
 * checked. Every add, change or fold of a sub-item also rebinds the header, so its total size and
 * fold icon stay current. App names and icons are looked up once per package and cached.
 */
package com.elmemex.cleaning.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.elmemex.base.baseclass.BaseSectionAdapter
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.baseclass.SectionData
import com.elmemex.cleaning.R
import com.elmemex.cleaning.bean.GarbageBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.utils.getSizeString

/**
 * The junk list: each group heading shows its total size and a check mark for the whole group;
 * each app under it shows its icon, name, what its garbage is, its size and its own check mark.
 * An app added to a group starts checked when the group is.
 */
class CleanAdapter_(data: List<SectionData<TitleBean_Group, GarbageBean>>) :
    BaseSectionAdapter<TitleBean_Group, GarbageBean>(data) {

    /** Installed apps' names and icons, by package name (null when not installed). */
    private val appInfo = HashMap<String, Pair<String, Drawable>?>()

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_clnlib_clean_title, parent, false)
        )
    }

    override fun onCreateSubItemViewHolder(parent: ViewGroup): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_clnlib_clean_item, parent, false)
        )
    }

    override fun onBindHeaderViewHolder(
        holder: RecyclerViewHolder,
        groupItem: TitleBean_Group?,
        treeData: SectionData<TitleBean_Group, GarbageBean>
    ) {
        holder.setText(R.id.clnlib_title, groupItem?.title)
        holder.setImageSelect(R.id.clnlib_fold, treeData.isFold)
        // The total is summed from the sub-items on each bind; apps of 2 MB and 3 MB show 5 MB.
        holder.setText(R.id.clnlib_size, getSizeString(treeData.itemData.toList().sumOf { it.fileSize }))
        holder.setImageSelect(R.id.clnlib_check, groupItem?.isCheck == true)
        (holder.getView(R.id.clnlib_check) as ImageView).setOnClickListener {
            // Without a group bean the tap does nothing, not even toggle the icon.
            val group = groupItem ?: return@setOnClickListener
            it.isSelected = !it.isSelected
            group.isCheck = it.isSelected
            for (bean in treeData.itemData) bean.isCheck = it.isSelected
            // The visible sub-rows are taken to start right after groupPosition. They are
            // refreshed only when unfolded, since folded rows aren't shown.
            if (!treeData.isFold) notifyItemRangeChanged(treeData.groupPosition + 1, treeData.itemData.size)
            itemSelectListener?.onSelectHeader(it.isSelected, treeData)
        }
    }

    override fun onBindSubItemViewHolder(
        holder: RecyclerViewHolder,
        treeData: SectionData<TitleBean_Group, GarbageBean>,
        subItem: GarbageBean
    ) {
        // The icon comes from the bean's own bitmap, then the installed app's icon, then a generic
        // file icon. The name likewise prefers appName, then the looked-up label, then the package
        // name.
        val info = appInfo(holder, subItem.packageName)
        val bitmap = subItem.bitmapIcon
        when {
            bitmap != null -> holder.setImage(R.id.clnlib_icon, bitmap)
            info != null -> holder.setImage(R.id.clnlib_icon, info.second)
            else -> holder.setImage(R.id.clnlib_icon, R.drawable.clnlib_ic_file_other)
        }
        holder.setText(R.id.clnlib_name, subItem.appName ?: info?.first ?: subItem.packageName)
        // Each garbage entry is described by des, or by its path when des is empty. Repeats are
        // dropped and the rest are joined with "、".
        holder.setText(R.id.clnlib_info, subItem.items.toList().map { it.des.ifEmpty { it.path } }
            .distinct().joinToString("、"))
        holder.setText(R.id.clnlib_size, getSizeString(subItem.fileSize))
        holder.setImageSelect(R.id.clnlib_check, subItem.isCheck)
        (holder.getView(R.id.clnlib_check) as ImageView).setOnClickListener {
            it.isSelected = !it.isSelected
            subItem.isCheck = it.isSelected
            // The heading is checked exactly when every app under it is.
            val group = treeData.groupData
            val all = treeData.itemData.all { bean -> bean.isCheck }
            // In a group of three apps, unchecking one flips the header to unchecked, and checking
            // it again makes the header checked. The header is rebound only when its state
            // actually changes.
            if (group != null && group.isCheck != all) {
                group.isCheck = all
                changeHeaderItem(treeData)
            }
            itemSelectListener?.onSelectSubItem(it.isSelected, treeData, subItem)
        }
        holder.itemView.setOnClickListener { itemSelectListener?.onClickSubItem(treeData, subItem) }
    }

    private fun appInfo(holder: RecyclerViewHolder, packageName: String?): Pair<String, Drawable>? {
        if (packageName == null) return null
        // containsKey is used rather than a null check, so a package found missing is cached as
        // null instead of being looked up on every bind.
        if (!appInfo.containsKey(packageName)) {
            val pm = holder.itemView.context.packageManager
            appInfo[packageName] = try {
                val app = pm.getApplicationInfo(packageName, 0)
                Pair(app.loadLabel(pm).toString(), app.loadIcon(pm))
            } catch (e: Exception) {
                null
            }
        }
        return appInfo[packageName]
    }

    override fun addSubItem(treeData: SectionData<TitleBean_Group, GarbageBean>, subItem: GarbageBean) {
        // Set before adding, so the new app matches its header's check state.
        subItem.isCheck = treeData.groupData?.isCheck == true
        super.addSubItem(treeData, subItem)
        changeHeaderItem(treeData)
    }

    override fun changeSubItem(treeData: SectionData<TitleBean_Group, GarbageBean>, subItem: GarbageBean) {
        super.changeSubItem(treeData, subItem)
        changeHeaderItem(treeData)
    }

    override fun onFold(isFold: Boolean, treeData: SectionData<TitleBean_Group, GarbageBean>) {
        super.onFold(isFold, treeData)
        changeHeaderItem(treeData)
    }
}
