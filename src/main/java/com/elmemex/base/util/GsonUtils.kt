package com.elmemex.base.util

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    /** Parses json into cls; throws on malformed json and gives null for an empty string. */
    @JvmStatic
    fun <T> parseObject(json: String?, cls: Class<T>): T = gson.fromJson(json, cls)
}
