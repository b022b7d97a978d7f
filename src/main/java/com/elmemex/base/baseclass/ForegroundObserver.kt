package com.elmemex.base.baseclass

/**
 * Foreground state shared by screens: hideAd is set before leaving for a permission dialog or
 * another module so that coming back shows no splash ad. The ad stand-ins show none anyway.
 */
object ForegroundObserver {
    var hideAd: Boolean = false
}
