package com.elmemex.cleaning.ui.fragment

/**
 * Told the total garbage size once a scan has summed it. It may be called on the scanning thread.
 */
interface GarbageSizeCallBack {
    fun onGarbageSize(garbageSize: Long)
}
