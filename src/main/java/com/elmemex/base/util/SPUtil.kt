/*
 * Keeps settings in one private SharedPreferences file, "base_sp", through a single instance
 * created on the first getInstance() call from BaseConstant.application. Getters return the given
 * default when a key is absent. Each put commits its own edit with apply(), which updates memory
 * at once and writes to disk in the background.
 */
package com.elmemex.base.util

import android.content.Context
import android.content.SharedPreferences
import com.elmemex.base.BaseConstant

/**
 * The app's stored settings and login state (one SharedPreferences file).
 */
class SPUtil private constructor(context: Context) {

    private val sp: SharedPreferences = context.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    @JvmOverloads
    fun getBoolean(key: String, defValue: Boolean = false): Boolean = sp.getBoolean(key, defValue)

    @JvmOverloads
    fun getString(key: String, defValue: String = ""): String = sp.getString(key, defValue) ?: defValue

    @JvmOverloads
    fun getLong(key: String, defValue: Long = 0L): Long = sp.getLong(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun putString(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    companion object {
        private var instance: SPUtil? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SPUtil {
            // @Synchronized stops concurrent first calls from building two instances.
            return instance ?: SPUtil(BaseConstant.application).also { instance = it }
        }
    }
}
