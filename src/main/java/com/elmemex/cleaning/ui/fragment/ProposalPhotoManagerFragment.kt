/*
 * Builds its album list fresh from albumList on each onResume and fills each album's count and
 * cover on a background thread. On the main thread it then puts the albums with a non-zero count
 * into the list the adapter reads. Subclasses change only albumList; scanning, listing and opening
 * stay here. The inner adapter reads albums and calls titleText and openAlbum on the enclosing
 * fragment.
 */
package com.elmemex.cleaning.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elmemex.base.baseclass.BaseFragment2
import com.elmemex.cleaning.R
import com.elmemex.cleaning.file.FileManager
import com.elmemex.cleaning.filevisit.FileR
import com.elmemex.cleaning.ui.activity.PhotoActivity
import com.elmemex.cleaning.utils.Constant
import java.io.File

/**
 * "My albums": the camera and screenshot folders. Each album that holds pictures is listed with
 * its newest picture and its count; tapping one opens its pictures in PhotoActivity.
 * OtherPhotoManagerFragment lists other folders the same way.
 */
open class ProposalPhotoManagerFragment : BaseFragment2() {
    /**
     * One album: its folders and its title, a string id (Int) or text (String), passed on to
     * PhotoActivity as "title_key".
     */
    class Album(val paths: ArrayList<String>, val title: Any) {
        /**
         * The newest picture by last-modified time; null when there is none, and the row then
         * shows the placeholder drawable.
         */
        var cover: File? = null
        /**
         * Pictures found in the album's folders; albums left at 0 are not listed.
         */
        var count = 0
    }

    /**
     * Only touched on the main thread; the background scan fills a separate list, and this one is
     * cleared and refilled from it.
     */
    private val albums = ArrayList<Album>()
    private val adapter = AlbumAdapter()

    /**
     * The screenshot album takes both folders in Constant.SCREENSHOTS, so it has two paths and
     * opens with array_path_key.
     */
    protected open fun albumList(): List<Album> = listOf(
        Album(arrayListOf(Constant.CAMERA), R.string.PhotosAlbums),
        Album(ArrayList(Constant.SCREENSHOTS), R.string.screenshot)
    )

    override fun getLayoutId(): Int = R.layout.frag_photo_manager_cleanui

    override fun initView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.albumRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initListener() {
    }

    override fun onResume() {
        super.onResume()
        // Counted again on every return, so pictures deleted in PhotoActivity drop out.
        val list = albumList()
        // Each run scans new Album objects from albumList, so the albums on screen are not changed
        // while the thread works.
        Thread {
            for (album in list) {
                // The conversion returns each FileR unchanged, and the filter keeps names ending
                // in a PICTURE_FORMAT ending in any case, so "IMG.JPG" counts.
                val pictures: List<File> = FileManager.scanDirsFile(album.paths.map { FileR(it) }, { this }, {
                    Constant.PICTURE_FORMAT.any { a -> name.endsWith(a, ignoreCase = true) }
                }, maxDepth = 1)
                album.count = pictures.size
                album.cover = pictures.maxByOrNull { it.lastModified() }
            }
            activity?.runOnUiThread {
                // The thread may end after the fragment is detached; its result is then dropped.
                if (!isAdded) return@runOnUiThread
                albums.clear()
                albums.addAll(list.filter { it.count > 0 })
                adapter.notifyDataSetChanged()
                view?.findViewById<TextView>(R.id.albumEmpty)?.visibility =
                    if (albums.isEmpty()) View.VISIBLE else View.GONE
            }
        }.start()
    }

    private fun titleText(album: Album): String {
        val title = album.title
        // A string id is resolved; any other title is shown through toString.
        return if (title is Int) getString(title) else title.toString()
    }

    private fun openAlbum(album: Album) {
        val intent = Intent(context, PhotoActivity::class.java)
        // One folder goes as a single path, several as a list, as with the two screenshot folders.
        if (album.paths.size == 1) {
            intent.putExtra("path_key", album.paths[0])
        } else {
            intent.putStringArrayListExtra("array_path_key", album.paths)
        }
        val title = album.title
        // The same key holds an Int for a resource title and a String otherwise.
        if (title is Int) {
            intent.putExtra("title_key", title)
        } else {
            intent.putExtra("title_key", title.toString())
        }
        intent.putExtra("is_video", false)
        startActivity(intent)
    }

    inner class AlbumAdapter : RecyclerView.Adapter<AlbumAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val cover: ImageView = view.findViewById(R.id.albumCover)
            val name: TextView = view.findViewById(R.id.albumName)
            val count: TextView = view.findViewById(R.id.albumCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_album_cleanui, parent, false))

        override fun getItemCount(): Int = albums.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val album = albums[position]
            holder.name.text = titleText(album)
            // The count fills the placeholder in cleanui_picture_count.
            holder.count.text = getString(R.string.cleanui_picture_count, album.count.toString())
            val cover = album.cover
            if (cover != null) {
                // Glide is tied to this fragment, so its loads follow the fragment's lifecycle.
                Glide.with(this@ProposalPhotoManagerFragment).load(cover)
                    .placeholder(R.drawable.cleanui_album_cover).into(holder.cover)
            } else {
                holder.cover.setImageResource(R.drawable.cleanui_album_cover)
            }
            // The listener is set on each bind, so a recycled row opens the album it now shows.
            holder.itemView.setOnClickListener { openAlbum(album) }
        }
    }
}
