package com.elmemex.cleaning.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.elmemex.base.BaseConstant
import java.io.File
import java.util.Calendar
import java.util.Locale

/**
 * The package names of every installed package.
 */
fun getInstallAppPackageName(): List<String> {
    return BaseConstant.application.packageManager.getInstalledPackages(0).map { it.packageName }
}

/**
 * How long ago a time was, in calendar days: "今天", "昨天" or "n天前".
 */
fun getTimeTip(time: Long): String {
    return when (val days = daysAgo(time)) {
        0 -> "今天"
        1 -> "昨天"
        else -> "${days}天前"
    }
}

/**
 * Calendar days between the day of time and today (0 for today).
 */
fun daysAgo(time: Long): Int {
    val day = Calendar.getInstance()
    day.timeInMillis = time
    day.set(Calendar.HOUR_OF_DAY, 0)
    day.set(Calendar.MINUTE, 0)
    day.set(Calendar.SECOND, 0)
    day.set(Calendar.MILLISECOND, 0)
    val today = Calendar.getInstance()
    today.set(Calendar.HOUR_OF_DAY, 0)
    today.set(Calendar.MINUTE, 0)
    today.set(Calendar.SECOND, 0)
    today.set(Calendar.MILLISECOND, 0)
    return Math.round((today.timeInMillis - day.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()
}

/**
 * A size in bytes as text, as Formatter.formatFileSize gives it (1000s, "kB"), so rows agree with
 * the totals the screens format that way: for example 1536 gives "1.54 kB".
 */
fun getSizeString(size: Long): String = Formatter.formatFileSize(BaseConstant.application, size)

enum class Language { zh_CN, other }

/** The language the device is set to. */
val language: Language
    get() = if (Locale.getDefault().language == "zh") Language.zh_CN else Language.other

/**
 * Clears the choices that make this app open files by default.
 */
fun Fragment.cleanOpenFile() {
    val context = requireContext()
    context.packageManager.clearPackagePreferredActivities(context.packageName)
}

fun isInstallApp(packageName: String, context: Context): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** Opens the system's uninstall dialog for the package. */
fun toUninstall(context: Context, packageName: String) {
    val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Opens the file in an app that views its type, through this app's FileProvider.
 */
fun toAppOpenFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "*/*"
    context.openUri(uri, mime)
}

fun toAppOpenFile(fragment: Fragment, file: File) {
    toAppOpenFile(fragment.requireContext(), file)
}

@JvmName("toAppOpenFileFrom")
fun Fragment.toAppOpenFile(file: File) {
    toAppOpenFile(requireContext(), file)
}

fun Context.toAppOpenFile(uri: Uri) {
    openUri(uri, contentResolver.getType(uri) ?: "*/*")
}

fun Context.toAppOpenImg(uri: Uri) {
    openUri(uri, "image/*")
}

fun Context.toAppOpenVideo(uri: Uri) {
    openUri(uri, "video/*")
}

private fun Context.openUri(uri: Uri, mime: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, mime)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show()
    }
}
