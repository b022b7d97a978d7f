package com.elmemex.cleaning.notification

import android.service.notification.NotificationListenerService

/**
 * Lets NotificationCleanActivity read and remove other apps' notifications, once the user has
 * granted notification access. The system binds it; while bound it is [connected].
 */
class NotificationCleanService : NotificationListenerService() {
    companion object {
        /** The bound listener, or null while the system has not bound it. */
        @Volatile
        var connected: NotificationCleanService? = null
    }

    override fun onListenerConnected() {
        connected = this
    }

    override fun onListenerDisconnected() {
        connected = null
    }
}
