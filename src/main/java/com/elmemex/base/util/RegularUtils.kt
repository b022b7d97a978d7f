package com.elmemex.base.util

object RegularUtils {
    /** An 11-digit mainland mobile number: 1, then 3-9, then nine digits. */
    @JvmStatic
    fun validatePhoneNumber(phone: String?): Boolean {
        return phone != null && Regex("^1[3-9]\\d{9}$").matches(phone)
    }

    /** A password of 6 to 16 letters or digits. */
    @JvmStatic
    fun isPassword(password: String?): Boolean {
        return password != null && Regex("^[A-Za-z0-9]{6,16}$").matches(password)
    }
}
