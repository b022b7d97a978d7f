/*
 * Posts one ongoing notification with a custom layout that has three tap targets: two open
 * activities and one sends a broadcast to LightSwitchReceiver. Before posting, sendNotice checks
 * whether the user allows notifications. On N and later it asks NotificationManager; on KitKat
 * through M it uses the app-ops check in isNotificationEnabled. If notifications are off it shows
 * the toOpenNotificationP dialog, but it posts the notification either way. On O and later the
 * channel is created before it is attached to the builder, and the dialog's settings button opens
 * the system app details screen for this package.
 */
package com.elmemex.cleaning.notification

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.elmemex.base.ActivityList
import com.elmemex.cleaning.R
import com.elmemex.cleaning.recriver.LightSwitchReceiver
import com.elmemex.cleaning.ui.activity.SoftwareManagerActivity

/**
 * The same id is used to create the channel and to tag the builder, so the two uses must stay
 * equal.
 */
val channelId = "1111"

/**
 * A fixed id is passed to notify, so each sendNotice call replaces the earlier notification
 * instead of adding another.
 */
val NOTIFICATION_ID = 2421

fun sendNotice(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // setOngoing(true) stops the user from swiping the notification away. The channel is only set
    // further down, on O and later.
    val builder = NotificationCompat.Builder(context)
            .setAutoCancel(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
    // when takes the first matching branch, so on N and later only areNotificationsEnabled is
    // checked, and below KitKat no check runs at all. Showing the dialog does not stop the notify
    // call at the end.
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> if (!nm.areNotificationsEnabled()) {
            toOpenNotificationP(context)
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> if (!isNotificationEnabled(context)) {
            toOpenNotificationP(context)
        }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(channelId,
                "其他信息", NotificationManager.IMPORTANCE_LOW)// 初始化 notificationChannel
        notificationChannel.enableLights(true)
        nm.createNotificationChannel(notificationChannel)
        builder.setChannelId(channelId)
    }
    val remoteViews = RemoteViews(context.packageName, R.layout.notification_to_act_clean)
    val intent = Intent(context, ActivityList.HomeActivity.cls)
    // CLEAR_TASK together with NEW_TASK clears the target's existing task, so the started activity
    // becomes its root.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Both activity
    // PendingIntents use request code 0 but target different components, so they stay separate.
    val cleanPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    remoteViews.setOnClickPendingIntent(R.id.clean, cleanPendingIntent)
    val softwareIntent = Intent(context, SoftwareManagerActivity::class.java)
    softwareIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    val softwarePendingIntent = PendingIntent.getActivity(context, 0, softwareIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    remoteViews.setOnClickPendingIntent(R.id.softwareManage, softwarePendingIntent)
    val lightIntent = Intent(context, LightSwitchReceiver::class.java)
    // This is an explicit broadcast to LightSwitchReceiver. It carries no extras, so the receiver
    // only learns that the button was tapped.
    val lightPendingIntent = PendingIntent.getBroadcast(context, 0, lightIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    remoteViews.setOnClickPendingIntent(R.id.flashlight, lightPendingIntent)
    builder.setContent(remoteViews)
    nm.notify(NOTIFICATION_ID, builder.build())
}

fun toOpenNotificationP(context: Context) {
    // Showing this dialog needs a context with a window, such as an Activity, because the builder
    // uses the context passed in.
    val dialog = android.app.AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage("是否允许该应用发送通知?")
            .setNegativeButton("取消") { _, _ ->
            }
            .setPositiveButton("设置") { _, _ ->
                val intent = Intent()
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Every path from sendNotice runs on KitKat or later, so this branch, which opens
                // the app details screen through a package: URI, is the one taken there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", context.packageName, null)
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.action = Intent.ACTION_VIEW
                    intent.setClassName("com.android.settings",
                            "com.android.setting.InstalledAppDetails")
                    intent.putExtra("com.android.settings.ApplicationPkgName", context.packageName)
                }
                context.startActivity(intent)
            }
            .setCancelable(false)
            .create()
    // This is called on the built dialog, so a touch outside it dismisses it.
    dialog.setCanceledOnTouchOutside(true)
    dialog.show()
}

/**
 * Reads the static OP_POST_NOTIFICATION constant through reflection and calls checkOpNoThrow(op,
 * uid, package). It returns true only when the result is MODE_ALLOWED. If any reflection step
 * fails, it logs and returns false, and sendNotice then treats notifications as off and shows the
 * dialog.
 */
fun isNotificationEnabled(context: Context): Boolean {
    val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val appInfo = context.applicationInfo
    val pkg = context.applicationContext.packageName
    val uid = appInfo.uid
    try {
        val appOpsClass = Class.forName(AppOpsManager::class.java.name)
        val checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
        val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")

        // The field is static, so the object passed to get is ignored.
        val value = opPostNotificationValue.get(Int::class.java) as Int
        return checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED

    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}
