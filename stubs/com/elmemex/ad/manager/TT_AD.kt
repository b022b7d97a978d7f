// Stand-in for one ad SDK's helper (com.elmemex.ad.manager.TT_AD): no ad SDK is wired in, so it
// only takes the activity and shows nothing.
package com.elmemex.ad.manager

import android.app.Activity

class TT_AD {
    fun setActivity(activity: Activity) {}
}
