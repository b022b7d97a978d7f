package com.elmemex.cleaning.filevisit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment

/**
 * Access to Android/data through the document tree, for the SDK versions in
 * Constant.needDocumentPermissionVersion: the user grants the folder once in the system picker,
 * and the grant is kept across restarts.
 */
object DocumentFileUtil {
    private const val AUTHORITY = "com.android.externalstorage.documents"
    private const val DATA_DOCUMENT_ID = "primary:Android/data"

    /** Android/data as a path. */
    val dataDirPath: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/Android/data"

    private val dataTreeUri: Uri
        get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DATA_DOCUMENT_ID)

    /** Whether the user has granted Android/data. */
    fun isDataDirPermission(context: Context): Boolean {
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == dataTreeUri && it.isReadPermission
        }
    }

    /** Opens the system folder picker at Android/data; the answer comes to onActivityResult. */
    fun requestDataDocument(fragment: Fragment, requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(AUTHORITY, DATA_DOCUMENT_ID)
            )
        }
        fragment.startActivityForResult(intent, requestCode)
    }

    /** Keeps the grant of the folder the user picked. */
    fun onActivityResult(fragment: Fragment, data: Intent) {
        val uri = data.data ?: return
        fragment.requireContext().contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }

    /**
     * The document for a path at or under Android/data, or null when it does not exist or the
     * folder was not granted.
     */
    fun getDocumentFile(context: Context, path: String): DocumentFile? {
        if (!isDataDirPermission(context)) return null
        var document = DocumentFile.fromTreeUri(context, dataTreeUri) ?: return null
        for (name in path.removePrefix(dataDirPath).split('/')) {
            if (name.isEmpty()) continue
            document = document.findFile(name) ?: return null
        }
        return document
    }
}
