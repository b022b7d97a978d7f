package com.elmemex.base.bean.ad

/**
 * Ad SDK key names read by AdPage. The values are empty placeholders: no ad SDK is wired in.
 */
object ADConstants {
    const val kTouTiaoAppKey = ""
    const val kTouTiaoKaiPing = ""
    const val kTouTiaoBannerKey = ""
    const val kTouTiaoChaPingKey = ""
    const val kTouTiaoJiLiKey = ""
    const val kTouTiaoSeniorKey = ""
    const val kGDTMobSDKAppKey = ""
    const val kGDTMobSDKChaPingKey = ""
    const val kGDTMobSDKKaiPingKey = ""
    const val kGDTMobSDKBannerKey = ""
    const val kGDTMobSDKNativeKey = ""
    const val kGDTMobSDKJiLiKey = ""
}
