// Stand-in for the ad SDKs' page controller (com.elmemex.ad.manager.AdController): no ad SDK is
// wired in, so show() shows no ad and the containers stay empty; destroy() has nothing to release.
package com.elmemex.ad.manager

import android.app.Activity
import android.view.ViewGroup

class AdController private constructor() {

    fun show() {}

    fun destroy() {}

    /** Takes the page name and the containers an ad would go in; keeps none, as no ad is shown. */
    class Builder(activity: Activity, page: String) {
        fun setContainer(container: ViewGroup?): Builder = this

        fun setBannerContainer(container: ViewGroup?): Builder = this

        fun create(): AdController = AdController()
    }
}
