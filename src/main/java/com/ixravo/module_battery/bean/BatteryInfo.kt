package com.ixravo.module_battery.bean

import android.content.Context
import android.content.Intent
import android.os.BatteryManager

import com.elmemex.base.BaseConstant

/**
 * The figures of one ACTION_BATTERY_CHANGED broadcast, as the battery screens show them.
 */
class BatteryInfo(intent: Intent) {
    private val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    private val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    private val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)

    /** False when the broadcast carries no usable level. */
    private val hasLevel = level >= 0 && scale > 0

    /** Charge level as a 0..1 fraction (0 when the broadcast carries none). */
    val br: Float = if (hasLevel) level.toFloat() / scale else 0f

    /** One of the BatteryManager.BATTERY_STATUS_* values. */
    val static: Int =
        intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)

    val health: String =
        when (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
            BatteryManager.BATTERY_HEALTH_DEAD -> "损坏"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "电压过高"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "故障"
            BatteryManager.BATTERY_HEALTH_COLD -> "过冷"
            else -> "未知"
        }

    /** The broadcast gives millivolts. For example, 3850 shows 3.85V. */
    val voltage: String = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1).let {
        if (it <= 0) "未知" else String.format("%.2fV", it / 1000f)
    }

    /** The broadcast gives tenths of a degree Celsius. For example, 315 shows 31.5℃. */
    val temperature: String =
        intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE).let {
            if (it == Int.MIN_VALUE) "未知" else String.format("%.1f℃", it / 10f)
        }

    val technology: String? = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)

    /**
     * Estimated minutes of use left: the level's share of [FULL_USE_MINUTES]. Null without a
     * level. For example, 0.5 gives 300.
     */
    val canUseTime: Int? = if (hasLevel) (br * FULL_USE_MINUTES).toInt() else null

    fun getStatusString(): String = when (static) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "正在充电"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "未充电"
        BatteryManager.BATTERY_STATUS_FULL -> "已充满"
        else -> "未知"
    }

    fun getPluggedString(): String = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "交流电源"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "无线充电"
        0 -> "未接通电源"
        else -> "其他电源"
    }

    /**
     * Estimated minutes to full: the missing share of a full charge from empty, which takes
     * [FULL_CHARGE_MINUTES_USB] over USB, [FULL_CHARGE_MINUTES_WIRELESS] wireless and
     * [FULL_CHARGE_MINUTES_AC] otherwise. Null without a level. For example, 0.6 on AC gives 48.
     */
    fun batteryFullNeedTime(): Int? {
        if (!hasLevel) return null
        val fullMinutes = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_USB -> FULL_CHARGE_MINUTES_USB
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> FULL_CHARGE_MINUTES_WIRELESS
            else -> FULL_CHARGE_MINUTES_AC
        }
        return Math.ceil(((1 - br) * fullMinutes).toDouble()).toInt()
    }

    companion object {
        private const val FULL_USE_MINUTES = 600
        private const val FULL_CHARGE_MINUTES_AC = 120
        private const val FULL_CHARGE_MINUTES_USB = 300
        private const val FULL_CHARGE_MINUTES_WIRELESS = 180

        /**
         * The design capacity from the system's power profile, for example "4000mAh", or "未知"
         * when the profile cannot be read or gives none.
         */
        fun getBatteryCapacityDes(): String {
            val capacity = try {
                val cls = Class.forName("com.android.internal.os.PowerProfile")
                val profile =
                    cls.getConstructor(Context::class.java).newInstance(BaseConstant.application)
                cls.getMethod("getBatteryCapacity").invoke(profile) as Double
            } catch (e: Exception) {
                0.0
            }
            return if (capacity > 0) "${capacity.toInt()}mAh" else "未知"
        }
    }
}
