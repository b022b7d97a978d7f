package com.elmemex.base.bean.ad

/**
 * One page entry of AdPage: which ad type that page shows.
 */
class TypeBean {
    var type: String? = null

    override fun toString(): String {
        return "TypeBean(type=$type)"
    }
}
