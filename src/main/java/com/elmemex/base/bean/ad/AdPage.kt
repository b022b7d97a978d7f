/*
 * Holds advertising configuration: one nullable TypeBean per screen or feature, plus a nested
 * Advertisement_ object whose key strings start from ADConstants values. Nothing is computed here,
 * and every field is a mutable var that callers fill or read. Every page field starts as null, so
 * readers must handle its absence.
 */
package com.elmemex.base.bean.ad

class AdPage {
    /**
     * Null until assigned; the defaults inside Advertisement_ apply only once an instance of it is
     * created.
     */
    var Advertisement: Advertisement_? = null
    class Advertisement_ {
        /**
         * Each default is read from ADConstants when an instance is constructed; reassigning a
         * field here does not change ADConstants.
         */
        var kTouTiaoAppKey: String = ADConstants.kTouTiaoAppKey
        var kTouTiaoKaiPing: String = ADConstants.kTouTiaoKaiPing
        var kTouTiaoBannerKey: String = ADConstants.kTouTiaoBannerKey
        var kTouTiaoChaPingKey: String = ADConstants.kTouTiaoChaPingKey
        var kTouTiaoJiLiKey: String = ADConstants.kTouTiaoJiLiKey
        var kTouTiaoSeniorKey: String = ADConstants.kTouTiaoSeniorKey
        var kGDTMobSDKAppKey: String = ADConstants.kGDTMobSDKAppKey
        var kGDTMobSDKChaPingKey: String = ADConstants.kGDTMobSDKChaPingKey
        var kGDTMobSDKKaiPingKey: String = ADConstants.kGDTMobSDKKaiPingKey
        var kGDTMobSDKBannerKey: String = ADConstants.kGDTMobSDKBannerKey
        var kGDTMobSDKNativeKey: String = ADConstants.kGDTMobSDKNativeKey
        var kGDTMobSDKJiLiKey: String = ADConstants.kGDTMobSDKJiLiKey
    }

    var start_page: TypeBean? = null
    var exit_page: TypeBean? = null
    var home_page: TypeBean? = null
    var setting_page: TypeBean? = null
    var decibel_meter: TypeBean? = null
    var compass: TypeBean? = null
    var housingLoan: TypeBean? = null
    var clear_page: TypeBean? = null
    var clear_finish_page: TypeBean? = null
    var memory_page: TypeBean? = null
    var list_page: TypeBean? = null
    var weather: TypeBean? = null
    var commonly_used_page_second_level: TypeBean? = null

    override fun toString(): String {
        // Lists only five of the thirteen page fields; the remaining pages and Advertisement are
        // left out of the text.
        return "AdPage(start_page=$start_page, exit_page=$exit_page, housingLoan=$housingLoan, weather=$weather, list_page=$list_page)"
    }
}
