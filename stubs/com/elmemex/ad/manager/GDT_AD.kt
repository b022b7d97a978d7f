// Stand-in for one ad SDK's helper (com.elmemex.ad.manager.GDT_AD): no ad SDK is wired in, so it
// only takes the activity and shows nothing.
package com.elmemex.ad.manager

import android.app.Activity

class GDT_AD {
    fun setActivity(activity: Activity) {}
}
