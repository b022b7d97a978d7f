/*
 * Hashes text to an MD5 hex string.
 */
package com.elmemex.base.util

import java.security.MessageDigest

object MD5Utlis {
    /** Lower-case hex MD5 of the UTF-8 text (32 characters). */
    @JvmStatic
    fun md5(text: String?): String {
        // Null is hashed as empty text.
        val digest = MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        // Masking with 0xff makes negative bytes print as two hex digits, so -1 becomes ff.
        for (b in digest) sb.append(String.format("%02x", b.toInt() and 0xff))
        return sb.toString()
    }
}
