package com.elmemex.base.util

import com.elmemex.base.bean.UserBean
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * VIP state, read from the stored login answer ("userbean", a UserBean json).
 */
object GetDataUtils {
    /** How long the free trial started at "free_start_time_key" lasts: one minute. */
    private const val FREE_TRIAL_MILLIS = 60_000L

    /** vip_level of the lifetime offer (goods "VIP13"). */
    private const val LIFETIME_LEVEL = 13

    /**
     * Whether the user is a VIP. With onlyPaid true only the paid VIP in the login answer counts
     * (a vip flag, and the lifetime level or an expiry time still ahead); with false a running
     * one-minute free trial counts too.
     */
    @JvmStatic
    fun isVip(onlyPaid: Boolean): Boolean {
        if (!onlyPaid) {
            val start = SPUtil.getInstance().getLong("free_start_time_key", 0)
            val now = System.currentTimeMillis()
            if (start > 0 && now >= start && now - start < FREE_TRIAL_MILLIS) return true
        }
        val data = userData() ?: return false
        if (data.vip == 0) return false
        if (data.vipLevel == LIFETIME_LEVEL) return true
        return expireMillis(data.vipExpireTime) > System.currentTimeMillis()
    }

    /** The VIP expiry as stored ("yyyy-MM-dd HH:mm:ss"), or "" when there is none. */
    @JvmStatic
    fun vipExpireTime(): String = userData()?.vipExpireTime ?: ""

    /** The VIP level (13 is lifetime), or 0 when there is none. */
    @JvmStatic
    fun vipLevel(): Int = userData()?.vipLevel ?: 0

    private fun userData(): UserBean.Data? {
        return try {
            val bean: UserBean? = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java)
            if (bean?.msg == "OK") bean.data else null
        } catch (e: Exception) {
            null
        }
    }

    private fun expireMillis(time: String?): Long {
        if (time.isNullOrEmpty()) return 0
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time)?.time ?: 0
        } catch (e: Exception) {
            0
        }
    }
}
