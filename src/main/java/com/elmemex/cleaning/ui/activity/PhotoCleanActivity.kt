package com.elmemex.cleaning.ui.activity

import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.adapter.ItemOnClick
import com.elmemex.cleaning.adapter.PhotoCleanAdapter
import com.elmemex.cleaning.bean.ImageBean
import com.elmemex.cleaning.bean.TitleBean
import com.elmemex.cleaning.bean.TitleBean_Group
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.utils.Constant
import com.elmemex.cleaning.view.PhotoCleanItemView

/**
 * Picture cleaning. At the top the screenshots (PhotoCleanAdapter: a few thumbnails and "+n"),
 * which can be checked and cleaned all at once; below, the camera, WeChat, QQ and download
 * pictures (one PhotoCleanItemView each). Any thumbnail opens its folder in PhotoActivity, where
 * single pictures can be deleted.
 */
class PhotoCleanActivity : BaseActivity2() {

    /** A folder group shown as a PhotoCleanItemView, with the list the view shows. */
    private class Category(
        val paths: ArrayList<String>,
        val titleBean: TitleBean,
        val images: MutableList<ImageBean>,
        val itemView: PhotoCleanItemView
    )

    private val screenshotTitle = TitleBean_Group()
    private val screenshotList = ArrayList<Any>()
    private var screenshots = listOf<ImageBean>()
    private lateinit var screenshotAdapter: PhotoCleanAdapter
    private val categories = ArrayList<Category>()
    private var isCancel = false

    override fun getLayoutId(): Int = R.layout.act_photo_clean_cleanui

    override fun initView() {
        setContentText(R.string.cleanui_photo_clean)
        screenshotTitle.title = getString(R.string.screenshot)
        screenshotTitle.describe = getString(R.string.runScan)
        screenshotList.add(screenshotTitle)
        screenshotAdapter = PhotoCleanAdapter(this, screenshotList)
        screenshotAdapter.itemOnClick = object : ItemOnClick<Any> {
            override fun onCheckItem(t: Any, isCheck: Boolean) {
                upButton()
            }

            override fun onMyClick(t: Any) {
                openPhotos(ArrayList(Constant.SCREENSHOTS), R.string.screenshot)
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.screenshotRecyclerView)
        // The grid is set before the adapter, so the adapter gives the title the whole row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = screenshotAdapter

        val container = findViewById<LinearLayout>(R.id.photoCleanContainer)
        val groups = listOf(
            Pair(R.string.PhotosAlbums, arrayListOf(Constant.CAMERA)),
            Pair(R.string.WeChatSavedPictures, arrayListOf(Constant.WE_SAVE_PIC)),
            Pair(R.string.QQSavedPictures, arrayListOf(Constant.QQ_PHOTO)),
            Pair(R.string.PicturesDownloaded, arrayListOf(Constant.DOWNLOAD))
        )
        for ((titleRes, paths) in groups) {
            val titleBean = TitleBean()
            titleBean.title = getString(titleRes)
            titleBean.describe = getString(R.string.runScan)
            val images = ArrayList<ImageBean>()
            val itemView = PhotoCleanItemView(this, titleBean, images)
            itemView.initView()
            // These groups are cleaned picture by picture in PhotoActivity, not all at once.
            itemView.allChoose.visibility = View.GONE
            itemView.allItemViewCilckRun = { openPhotos(paths, titleRes) }
            itemView.view.setOnClickListener { openPhotos(paths, titleRes) }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.bottomMargin = (10 * resources.displayMetrics.density).toInt()
            container.addView(itemView.view, params)
            categories.add(Category(paths, titleBean, images, itemView))
        }
        scan()
    }

    override fun initListener() {
        findViewById<Button>(R.id.photoCleanButton).setOnClickListener {
            val chosen = screenshots
            if (!screenshotTitle.isCheck || chosen.isEmpty()) return@setOnClickListener
            val size = chosen.sumOf { it.fileSize }
            AlertDialog.Builder(this)
                .setTitle(R.string.deleteFile)
                .setMessage(String.format(getString(R.string.askDelete), chosen.size.toString()))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ ->
                    Thread {
                        for (image in chosen) FileR(image.absolutePath).delete()
                    }.start()
                    val intent = Intent(this, CompleteActivity::class.java)
                    intent.putExtra("size_key", size)
                    startActivity(intent)
                    finish()
                }.show()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Pictures may have been deleted in PhotoActivity.
        scan()
    }

    private fun pictures(paths: List<String>): List<ImageBean> =
        FileManager.scanDirsFile(paths.map { FileR(it) }, { this }, {
            Constant.PICTURE_FORMAT.any { a -> name.endsWith(a, ignoreCase = true) }
        }, maxDepth = 1).sortedByDescending { it.lastModified() }.map { ImageBean(it) }

    private fun describe(images: List<ImageBean>): String =
        getString(
            R.string.cleanui_picture_count_size,
            images.size.toString(),
            Formatter.formatFileSize(this, images.sumOf { it.fileSize })
        )

    private fun scan() {
        Thread {
            val shots = pictures(Constant.SCREENSHOTS)
            runOnUiThread {
                if (isCancel) return@runOnUiThread
                screenshots = shots
                screenshotList.clear()
                screenshotList.add(screenshotTitle)
                screenshotList.addAll(shots.take(4))
                screenshotTitle.describe = describe(shots)
                screenshotAdapter.count = shots.size
                screenshotAdapter.notifyDataSetChanged()
                upButton()
            }
            for (category in categories) {
                if (isCancel) return@Thread
                val found = pictures(category.paths)
                runOnUiThread {
                    if (isCancel) return@runOnUiThread
                    val itemView = category.itemView
                    category.images.clear()
                    category.images.addAll(found)
                    category.titleBean.describe = describe(found)
                    itemView.describe.text = category.titleBean.describe
                    itemView.smallLoding.visibility = View.GONE
                    itemView.isFind.visibility = View.VISIBLE
                    itemView.isFind.setText(if (found.isEmpty()) R.string.cleanui_no_picture else R.string.cleanui_scan_done)
                    itemView.adapter?.notifyDataSetChanged()
                    itemView.count = found.size
                }
            }
        }.start()
    }

    private fun openPhotos(paths: ArrayList<String>, titleRes: Int) {
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putStringArrayListExtra("array_path_key", paths)
        intent.putExtra("title_key", titleRes)
        intent.putExtra("is_video", false)
        startActivity(intent)
    }

    private fun upButton() {
        val bottom = findViewById<LinearLayout>(R.id.photoCleanBottom)
        if (screenshotTitle.isCheck && screenshots.isNotEmpty()) {
            bottom.visibility = View.VISIBLE
            findViewById<Button>(R.id.photoCleanButton).text = getString(
                R.string.cleanVar,
                Formatter.formatFileSize(this, screenshots.sumOf { it.fileSize })
            )
        } else {
            bottom.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        isCancel = true
        super.onDestroy()
    }
}
