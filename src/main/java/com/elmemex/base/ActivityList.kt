package com.elmemex.base

import com.elmemex.ui.activity.RulerHomeTabActivity

/**
 * Screens that shared code opens without depending on the app's packages by name.
 */
enum class ActivityList(val cls: Class<*>) {
    HomeActivity(RulerHomeTabActivity::class.java)
}
