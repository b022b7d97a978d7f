/*
 * Handles the outcomes of a third-party sign-in dialog. On completion it takes the openid from the
 * JSON response and saves it with the login type in SPUtil. It then sends both to
 * passport.loginThird through HttpUtils.getData, and only an answer whose msg is "OK" is stored as
 * userbean with isloginbythird set. Error and cancel only log or show a toast.
 */
package com.elmemex.utils;

import android.content.Context;

import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * QQ sign-in result: keeps the openid and login type, then logs in to the account server
 * through passport.loginThird. LoginActivity's onResume then sees "isloginbythird".
 */
public class BaseUiListener implements IUiListener {
    /**
     * This value is sent as the type field and saved as logintype. LoginUtils.otherLogin reads
     * logintype back and sends it again, so both must agree.
     */
    public static final String LOGIN_TYPE_QQ = "qq";

    private final Context context;

    public BaseUiListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Object response) {
        // A response that is not a JSONObject, or has no openid, keeps the empty string and ends
        // in the failure toast.
        String openid = "";
        if (response instanceof JSONObject) {
            openid = ((JSONObject) response).optString("openid", "");
        }
        if (openid.isEmpty()) {
            ToastUtils.getInstance(context).showShortToast("登录失败");
            return;
        }
        // openid and logintype are saved before the server answers, so they stay saved whatever
        // passport.loginThird replies.
        SPUtil.getInstance().putString("openid", openid);
        SPUtil.getInstance().putString("logintype", LOGIN_TYPE_QQ);

        // TreeMap keeps the keys sorted, so the form fields are sent in key order.
        Map<String, String> map = new TreeMap<>();
        map.put("openId", openid);
        map.put("type", LOGIN_TYPE_QQ);
        HttpUtils.getData(map, "passport.loginThird", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.INSTANCE.e("QQ登录---->" + response);
                String msg = null;
                // A body that fails to parse leaves msg null, and nothing is stored.
                try {
                    msg = GsonUtils.parseObject(response, UserBean.class).getMsg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ("OK".equals(msg)) {
                    SPUtil.getInstance().putString("userbean", response);
                    SPUtil.getInstance().putBoolean("isloginbythird", true);
                }
            }

            @Override
            public void onFailure(String msg, Exception e) {
                LogUtils.INSTANCE.e("QQ登录失败---->" + msg);
            }
        });
    }

    @Override
    public void onError(UiError error) {
        LogUtils.INSTANCE.e("QQ登录失败---->" + error.errorMessage);
        ToastUtils.getInstance(context).showShortToast("登录失败");
    }

    @Override
    public void onCancel() {
        ToastUtils.getInstance(context).showShortToast("取消登录");
    }
}
