/*
 * Gives subclass fragments a layout from getLayoutId(), an initView() hook and a loading dialog
 * tied to the host activity. onAttach stores the host and builds the dialog, so both exist by
 * onCreateView. The dialog is dismissed when the view is destroyed.
 */
package com.elmemex.base.baseclass

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elmemex.base.widget.loaddialog.LoadingDialog

/**
 * Fragment base: inflates getLayoutId() as the fragment's view and calls initView() once the view
 * is created, so the layout's views can be looked up there.
 */
abstract class BaseFragment : Fragment() {

    lateinit var mActivity: Activity

    lateinit var loadingDialog: LoadingDialog

    abstract fun getLayoutId(): Int

    open fun initView() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is attached to a context that is not an Activity.
        mActivity = context as Activity
        loadingDialog = LoadingDialog(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    fun showLoading() {
        loadingDialog.show()
    }

    fun dismissLoading() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun visible(vararg views: View) {
        for (v in views) v.visibility = View.VISIBLE
    }

    fun gone(vararg views: View) {
        for (v in views) v.visibility = View.GONE
    }

    override fun onDestroyView() {
        dismissLoading()
        super.onDestroyView()
    }
}
