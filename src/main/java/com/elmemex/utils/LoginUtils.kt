/*
 * Replays the saved login against the account server in the background. Both methods read their
 * fields from SPUtil, send them through HttpUtils.getData and handle the answer on that request
 * thread. readMsg pulls out the msg field that decides the outcome. otherLogin writes only when
 * msg is "OK", while loginByMobile writes the answer first and then checks msg.
 */
package com.elmemex.utils

import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.bean.DataBean
import java.util.TreeMap

/**
 * Replays the stored login at start: the third-party login (openid + logintype) or the mobile
 * login (username + md5 of userpwd), and stores the answer as "userbean".
 */
object LoginUtils {

    fun otherLogin() {
        val params = TreeMap<String, String>()
        // Reads the openid and logintype that BaseUiListener saved, and sends them under the same
        // field names it uses.
        params["openId"] = SPUtil.getInstance().getString("openid")
        params["type"] = SPUtil.getInstance().getString("logintype")
        HttpUtils.getData(params, "passport.loginThird", object : HttpUtils.RequestCallback {
            // A failed request leaves all stored state as it was.
            override fun onFailure(msg: String?, e: Exception?) {
            }

            override fun onSuccess(response: String) {
                LogUtils.e("第三方登录---->$response")
                if (readMsg(response) == "OK") {
                    SPUtil.getInstance().putString("userbean", response)
                    SPUtil.getInstance().putBoolean("isloginbythird", true)
                }
            }
        })
    }

    fun loginByMobile() {
        val params = TreeMap<String, String>()
        params["mobile"] = SPUtil.getInstance().getString("username")
        params["password"] = MD5Utlis.md5(SPUtil.getInstance().getString("userpwd"))
        HttpUtils.getData(params, "passport.loginMobile", object : HttpUtils.RequestCallback {
            override fun onFailure(msg: String?, e: Exception?) {
            }

            override fun onSuccess(response: String) {
                LogUtils.e("手机登录---->$response")
                // The answer is stored as userbean whether or not msg is "OK".
                SPUtil.getInstance().putString("userbean", response)
                // A rejected login clears the stored credentials, so the next start skips it.
                if (readMsg(response) != "OK") {
                    SPUtil.getInstance().putBoolean("islogin", false)
                    SPUtil.getInstance().putBoolean("isrememberuser", false)
                    SPUtil.getInstance().putBoolean("isrememberpwd", false)
                    SPUtil.getInstance().putString("username", "")
                    SPUtil.getInstance().putString("userpwd", "")
                }
            }
        })
    }

    /**
     * Tries UserBean first and falls back to DataBean when parsing throws. It returns null when
     * both fail, which each caller treats as not "OK": otherLogin then stores nothing and
     * loginByMobile clears the credentials.
     */
    private fun readMsg(response: String): String? {
        return try {
            GsonUtils.parseObject(response, UserBean::class.java).msg
        } catch (e: Exception) {
            try {
                GsonUtils.parseObject(response, DataBean::class.java).msg
            } catch (e2: Exception) {
                null
            }
        }
    }
}
