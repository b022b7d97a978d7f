/*
 * Exercises account flows against a local AccountServer, one per test instance, with HttpUtils
 * pointed at its port: registration and password reset with SMS codes, login, logout,
 * unregistering, feedback, and login replay at start-up. Screens come from HomeTest helpers, and
 * results are read from toasts, from SPUtil preferences and from what the server recorded. The
 * setup and teardown order matters: preferences are reset and the server started before each test,
 * and the base URL is cleared after the server stops.
 */
package com.elmemex.ui;

import static org.junit.Assert.*;

import accountserver.AccountServer;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.elmemex.base.util.SPUtil;
import com.elmemex.measure.R;
import com.elmemex.ui.activity.FeedBackActivity;
import com.elmemex.ui.activity.LoginActivity;
import com.elmemex.ui.activity.RegisterOrFindActivity;
import com.elmemex.utils.HttpUtils;
import com.google.android.material.tabs.TabLayout;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The mobile number used as the account in every flow.
     */
    static final String M = "13800138000";
    final AccountServer s = new AccountServer();

    @Before
    public void up() throws Exception {
        new HomeTest().freshPrefs();
        // start(0) lets the server pick a free port, and the app's requests are sent to that port.
        HttpUtils.setBaseUrl("http://127.0.0.1:" + s.start(0) + "/");
    }

    @After
    public void down() {
        s.stop();
        HttpUtils.setBaseUrl(null);
    }

    /**
     * Up to 200 polls of 50 ms each, about 10 seconds. It sleeps before idling so that network
     * replies have time to arrive.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            HomeTest.idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Compares the exact text of the latest toast only, not earlier ones.
     */
    static boolean toast(String t) {
        return t.equals(ShadowToast.getTextOfLatestToast());
    }

    static SPUtil sp() {
        return SPUtil.getInstance();
    }

    static void set(Activity a, int id, String t) {
        ((TextView) a.findViewById(id)).setText(t);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Activity meTab() {
        Activity a = HomeTest.tabHome();
        ((TabLayout) a.findViewById(R.id.tableLayout)).getTabAt(3).select();
        HomeTest.idle();
        return a;
    }

    static void yes() {
        // Idling first lets the confirmation dialog be shown before its positive button is
        // clicked.
        HomeTest.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        HomeTest.idle();
    }

    Activity loginPage() {
        Activity me = meTab();
        me.findViewById(R.id.tv_user_name).performClick();
        return Robolectric.buildActivity(LoginActivity.class, HomeTest.next(me)).setup().get();
    }

    /**
     * Fills the register or reset form with the code the server recorded for M, ticks the
     * agreement, and submits. It then waits for the given toast. The screen must be finishing only
     * when that text ends in 成功 (success): 注册成功 closes the form, while 该手机号已注册 (number already
     * registered) leaves it open.
     */
    void withCode(Activity login, int button, String pwd, String done) throws Exception {
        login.findViewById(button).performClick();
        Activity r = Robolectric.buildActivity(RegisterOrFindActivity.class, HomeTest.next(login)).setup().get();
        set(r, R.id.et_register_phone, M);
        r.findViewById(R.id.tv_getcode_2).performClick();
        until(() -> s.codeFor(M) != null);
        set(r, R.id.et_register_code, s.codeFor(M));
        set(r, R.id.et_register_pwd, pwd);
        r.findViewById(R.id.iv_select).performClick();
        r.findViewById(R.id.tv_register_btn).performClick();
        until(() -> toast(done) && r.isFinishing() == done.endsWith("成功"));
    }

    void loggedIn() throws Exception {
        withCode(loginPage(), R.id.tv_add_user, "abc123", "注册成功");
        // A newly built LoginActivity signs in with the credentials stored at registration, which
        // sets islogin.
        Robolectric.buildActivity(LoginActivity.class).setup();
        until(() -> sp().getBoolean("islogin"));
    }

    @Test
    public void registerAndLoginByMobile() throws Exception {
        Activity l = loginPage();
        set(l, R.id.tv_user_name, M);
        set(l, R.id.tv_user_pwd, "abc123");
        l.findViewById(R.id.tv_login).performClick();
        // Logging in before ticking the agreement is refused with a toast.
        assertTrue(toast("请勾选下方按钮"));
        l.findViewById(R.id.iv_select).performClick();
        set(l, R.id.tv_user_name, "1380013800");
        l.findViewById(R.id.tv_login).performClick();
        assertTrue(toast("请输入正确的账号或密码"));
        withCode(l, R.id.tv_add_user, "abc123", "注册成功");
        set(l, R.id.tv_user_name, M);
        set(l, R.id.tv_user_pwd, "abc999");
        l.findViewById(R.id.tv_login).performClick();
        // A wrong password keeps the login screen open and leaves the user logged out.
        until(() -> toast("密码错误"));
        assertFalse(l.isFinishing() || sp().getBoolean("islogin"));
        set(l, R.id.tv_user_pwd, "abc123");
        l.findViewById(R.id.tv_login).performClick();
        until(() -> l.isFinishing() && toast("登录成功"));
        assertTrue(sp().getBoolean("islogin"));
        assertEquals(M, sp().getString("username"));
        // The stored user bean is the server's reply, which contains "OK".
        assertTrue(sp().getString("userbean").contains("\"OK\""));
    }

    @Test
    public void resetPasswordWithCode() throws Exception {
        Activity l = loginPage();
        withCode(l, R.id.tv_add_user, "abc123", "注册成功");
        // Registering the same number again fails, and the stored password stays abc123.
        withCode(l, R.id.tv_add_user, "abc999", "该手机号已注册");
        assertEquals("abc123", sp().getString("userpwd"));
        withCode(l, R.id.tv_reset_pwd, "new456", "密码修改成功");
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new login screen signs in on its own with the password saved by the reset, new456.
        until(() -> again.isFinishing() && toast("登录成功"));
        assertEquals("new456", sp().getString("userpwd"));
    }

    @Test
    public void logoutInMeTab() throws Exception {
        loggedIn();
        Activity me = meTab();
        assertEquals(M, text(me, R.id.tv_user_name));
        me.findViewById(R.id.rl_mine_loginout).performClick();
        yes();
        assertTrue(toast("退出成功"));
        assertFalse(sp().getBoolean("islogin"));
        // After logging out, the name row goes back to the login prompt 立即登录 and the logout row is
        // hidden.
        assertEquals("立即登录", text(me, R.id.tv_user_name));
        assertEquals(View.GONE, me.findViewById(R.id.rl_mine_loginout).getVisibility());
    }

    @Test
    public void unregisterInMeTab() throws Exception {
        loggedIn();
        Activity me = meTab();
        String user = sp().getString("userbean");
        // With the stored user bean emptied, unregistering must fail and the user must stay logged
        // in.
        sp().putString("userbean", "");
        me.findViewById(R.id.rl_mine_zhuxiao).performClick();
        yes();
        until(() -> toast("注销失败"));
        assertTrue(sp().getBoolean("islogin"));
        sp().putString("userbean", user);
        me.findViewById(R.id.rl_mine_zhuxiao).performClick();
        yes();
        until(() -> toast("注销成功"));
        assertEquals(View.GONE, me.findViewById(R.id.rl_mine_zhuxiao).getVisibility());
        assertFalse(sp().getBoolean("islogin"));
        assertEquals("立即登录", text(me, R.id.tv_user_name));
        Activity l = loginPage();
        l.findViewById(R.id.iv_select).performClick();
        set(l, R.id.tv_user_name, M);
        set(l, R.id.tv_user_pwd, "abc123");
        l.findViewById(R.id.tv_login).performClick();
        // Once unregistered, the server treats the number as unknown (该手机号未注册).
        until(() -> toast("该手机号未注册"));
    }

    @Test
    public void unregisterReplyAfterLeavingTheTab() throws Exception {
        loggedIn();
        Activity me = meTab();
        me.findViewById(R.id.rl_mine_zhuxiao).performClick();
        yes();
        ((TabLayout) me.findViewById(R.id.tableLayout)).getTabAt(0).select();
        HomeTest.idle();
        until(() -> toast("注销成功"));
        assertFalse(sp().getBoolean("islogin"));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Activity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        f.findViewById(R.id.submitBtn).performClick();
        assertTrue(toast("请输入反馈内容"));
        set(f, R.id.feedbackEdit, " 刻度不准 ");
        f.findViewById(R.id.submitBtn).performClick();
        until(() -> f.isFinishing() && toast("提交成功，感谢您的反馈"));
        assertEquals(java.util.List.of("刻度不准"), s.feedback());
        s.stop();
        Activity g = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        set(g, R.id.feedbackEdit, "再试");
        g.findViewById(R.id.submitBtn).performClick();
        // Two earlier toasts plus the failure toast with the server stopped make three, and the
        // screen stays open.
        until(() -> ShadowToast.shownToastCount() == 3);
        assertFalse(g.isFinishing());
    }

    @Test
    public void savedLoginReplayedAtStart() throws Exception {
        loggedIn();
        // Emptying the user bean shows that start-up logs in again with the saved credentials and
        // stores a new bean.
        sp().putString("userbean", "");
        HomeTest.tabHome();
        until(() -> sp().getString("userbean").contains("\"OK\""));
        assertTrue(sp().getBoolean("islogin"));
        // A wrong saved password makes start-up log the user out and clear the stored user name.
        sp().putString("userpwd", "wrong1");
        HomeTest.tabHome();
        until(() -> !sp().getBoolean("islogin"));
        assertEquals("", sp().getString("username"));
        sp().putBoolean("islogin", true);
        // With the third-party flag and an openid set, start-up logs in through that path and
        // stores a bean again.
        sp().putBoolean("isloginbythird", true);
        sp().putString("openid", "o1");
        HomeTest.tabHome();
        until(() -> sp().getString("userbean").contains("\"OK\""));
    }
}
