package com.ixravo.module_battery.bean

import java.io.File

/**
 * Memory figures read once from /proc/meminfo.
 */
class MemoryInfo {
    /** The "Cached" entry in bytes (the file gives kB), or 0 when it cannot be read. */
    val cached: Long = try {
        File("/proc/meminfo").readLines()
            .firstOrNull { it.startsWith("Cached:") }
            ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLong()
            ?.times(1024) ?: 0L
    } catch (e: Exception) {
        0L
    }
}
