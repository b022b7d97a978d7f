package com.elmemex.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.elmemex.base.BaseConstant;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.bean.PayBean;
import com.just.agentweb.AgentWeb;

import java.io.IOException;

/**
 * Opens the account server's pay page for the chosen offer and channel ("ALI" or "WX") in a web
 * view inside parent. Payment itself is not rebuilt: the page takes no money, and VIP state only
 * ever comes from the account server's login answer.
 */
public class PayUtils {

    public static AgentWeb payByWXOrALI(Activity activity, LinearLayout parent, PayBean payBean, String channel) {
        return AgentWeb.with(activity)
                .setAgentWebParent(parent, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(payUrl(payBean, channel));
    }

    static String payUrl(PayBean payBean, String channel) {
        String userId = "";
        try {
            userId = "" + GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class).getData().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return HttpUtils.getBaseUrl() + "pay"
                    + "?channel=" + HttpUtils.encode(channel)
                    + "&goods=" + HttpUtils.encode(payBean.getGoods())
                    + "&price=" + payBean.getPrice()
                    + "&subject=" + HttpUtils.encode(payBean.getSubject())
                    + "&body=" + HttpUtils.encode(payBean.getBody())
                    + "&userId=" + HttpUtils.encode(userId)
                    + "&platform=" + HttpUtils.encode(BaseConstant.INSTANCE.getChannel());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
