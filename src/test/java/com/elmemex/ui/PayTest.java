/*
 * Tests PayActivity opened from the mine tab, partly helped by static helpers imported from
 * AccountTest. Covered are the login requirement, the plan list and the choice of payment method,
 * plus the pay URL loaded into an embedded WebView. The tests also check the payment-result dialog
 * that follows, and a free trial offered only on one channel. The flow test runs a local
 * AccountServer, points HttpUtils at it, and restores both in finally.
 */
package com.elmemex.ui;

import static com.elmemex.ui.AccountTest.*;
import com.elmemex.ui.activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.BaseConstant;
import com.elmemex.base.util.GetDataUtils;
import com.elmemex.measure.R;
import com.elmemex.ui.HomeTest;
import com.elmemex.utils.HttpUtils;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Before
    public void up() throws Exception {
        new HomeTest().freshPrefs();
    }

    /**
     * Clicks the given mine-tab view and builds PayActivity from the intent that click started.
     */
    static PayActivity payPage(int from) {
        Activity me = meTab();
        me.findViewById(from).performClick();
        return Robolectric.buildActivity(PayActivity.class, HomeTest.next(me)).setup().get();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, which tells the select
     * icon from the noselect icon.
     */
    static int icon(Activity a, int id) {
        return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buyNeedsLogin() throws Exception {
        PayActivity p = payPage(R.id.iv_me_top);
        // The top-right text entry, which opens the trial on its channel, is hidden here.
        assertEquals(View.GONE, p.findViewById(R.id.base_right_text).getVisibility());
        p.findViewById(R.id.tv_btn_buy).performClick();
        assertEquals(LoginActivity.class.getName(), HomeTest.next(p).getComponent().getClassName());
    }

    @Test
    public void plansChannelAndUnpaidResult() throws Exception {
        AccountServer s = new AccountServer();
        // The base URL uses the port returned by start(0). The finally block stops the server and
        // resets the base URL to null, so later tests do not reach it.
        HttpUtils.setBaseUrl("http://127.0.0.1:" + s.start(0) + "/");
        try {
            // These prefs describe a third-party login with openid o1; opening the page is
            // expected to fetch a user whose userbean contains 10001.
            sp().putBoolean("islogin", true);
            sp().putBoolean("isloginbythird", true);
            sp().putString("openid", "o1");
            sp().putString("logintype", "qq");
            PayActivity p = payPage(R.id.rl_mine_vip);
            until(() -> sp().getString("userbean").contains("10001"));
            RecyclerView plans = p.findViewById(R.id.recyclerView);
            // Four plans are listed, and the first payment method is preselected.
            assertEquals(4, plans.getAdapter().getItemCount());
            assertEquals(R.drawable.icon_vip_select, icon(p, R.id.ck_ali_pay));
            p.findViewById(R.id.tv_btn_buy).performClick();
            yes();
            assertTrue(toast("支付宝未安装"));
            // Choosing the second method swaps the two select icons, and buying without its app
            // installed gives a not-installed toast.
            p.findViewById(R.id.wx_pay).performClick();
            assertEquals(R.drawable.icon_vip_select, icon(p, R.id.ck_wechat_pay));
            assertEquals(R.drawable.icon_vip_noselect, icon(p, R.id.ck_ali_pay));
            p.findViewById(R.id.tv_btn_buy).performClick();
            assertTrue(toast("微信未安装"));
            PackageInfo wx = new PackageInfo();
            wx.packageName = "com.tencent.mm";
            shadowOf(p.getPackageManager()).installPackage(wx);
            // Once the required package is installed, buying plan index 2 loads a URL with
            // channel=WX, goods=VIP3 and userId=10001 in the WebView nested inside R.id.web.
            plans.getChildAt(2).performClick();
            p.findViewById(R.id.tv_btn_buy).performClick();
            WebView web = (WebView) ((FrameLayout) ((android.view.ViewGroup) p.findViewById(R.id.web)).getChildAt(0)).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.contains("pay?channel=WX&goods=VIP3&") && url.contains("userId=10001"));
            // After 8 seconds of looper time a dialog asks whether payment is done. Answering no
            // gives a failure toast, keeps the page open and leaves the user non-VIP.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertEquals("是否完成支付？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            until(() -> toast("支付失败"));
            assertFalse(p.isFinishing() || GetDataUtils.isVip(false));
            // A second purchase is started and the page destroyed; after clearing old dialogs,
            // another 8 seconds must bring no dialog.
            p.findViewById(R.id.tv_btn_buy).performClick();
            ReflectionHelpers.callInstanceMethod(p, "onDestroy");
            ShadowAlertDialog.reset();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            s.stop();
            HttpUtils.setBaseUrl(null);
        }
    }

    @Test
    public void webPageStaysOpen() {
        android.content.Intent i = new android.content.Intent().putExtra(WebViewActivity.URL_KEY, "http://127.0.0.1:1/");
        // Setting up WebViewActivity with a URL extra must not finish it.
        assertFalse(Robolectric.buildActivity(WebViewActivity.class, i).setup().get().isFinishing());
    }

    @Test
    public void freeTrialOnlyOnItsChannel() throws Exception {
        // Setting this channel makes the top-right trial entry work. The first click grants a
        // one-minute trial, which passes isVip(false) only, and the second click reports that the
        // trial was already used.
        BaseConstant.INSTANCE.setChannel("_huawei");
        PayActivity p = payPage(R.id.rl_mine_vip);
        p.findViewById(R.id.base_right_text).performClick();
        assertEquals("恭喜您获得一分钟免费试用资格", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(GetDataUtils.isVip(false));
        assertFalse(GetDataUtils.isVip(true));
        p.findViewById(R.id.base_right_text).performClick();
        assertEquals("您已经试用过了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
