package com.ixravo.module_battery.bean

import android.os.Build
import java.io.File

/**
 * Processor figures read from /proc/cpuinfo and the cores' cpufreq folders.
 */
class CpuInfo {
    private val cpuinfoLines: List<String> = try {
        File("/proc/cpuinfo").readLines()
    } catch (e: Exception) {
        emptyList()
    }

    /** The "Hardware" line of /proc/cpuinfo, else Build.HARDWARE. */
    fun getCpuHardware(): String {
        val line = cpuinfoLines.firstOrNull { it.startsWith("Hardware") }
        val value = line?.substringAfter(':')?.trim()
        return if (value.isNullOrEmpty()) Build.HARDWARE else value
    }

    /** The number of "processor" entries in /proc/cpuinfo, else the processors the VM sees. */
    fun getCores(): Int {
        val count = cpuinfoLines.count { it.startsWith("processor") }
        return if (count > 0) count else Runtime.getRuntime().availableProcessors()
    }

    /**
     * The highest maximum frequency over all cores (big and little cores differ), given in kHz.
     * For example, 2841600 shows 2.84GHz.
     */
    fun getMaxFreq(): String {
        val cores = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
        val khz = cores.orEmpty().maxOfOrNull {
            try {
                File(it, "cpufreq/cpuinfo_max_freq").readText().trim().toLong()
            } catch (e: Exception) {
                0L
            }
        } ?: 0L
        return if (khz > 0) String.format("%.2fGHz", khz / 1000000f) else "未知"
    }
}
