/*
 * Runs the login screen, offering phone-and-password login plus QQ and WeChat sign-in, all gated
 * by an agreement checkbox. Password login checks the input, sends the mobile number and an MD5 of
 * the password through HttpUtils, then records the outcome in SPUtil preferences. Every outcome is
 * reported through msg(), which posts a code to a main-looper Handler that dismisses the loading
 * dialog and shows a toast, so UI work runs on the main thread whatever thread the callback used.
 * onResume refills saved credentials and logs in again automatically, and after a third-party
 * attempt it checks a preference flag once after three seconds.
 */
package com.elmemex.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmemex.base.AgreementContentActivity;
import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.RegularUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtils;
import com.elmemex.bean.DataBean;
import com.elmemex.measure.R;
import com.elmemex.utils.BaseUiListener;
import com.elmemex.utils.HttpUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvLogin;
    private TextView tvAddUser;
    private TextView tvResetPwd;
    private TextView tvUserName;
    private TextView tvUserPwd;
    private ImageView ivLoginByQQ;
    private ImageView ivLoginByWX;
    private TextView tvAgree;
    /**
     * Set to true when either third-party icon is tapped, even if the agreement is unchecked or QQ
     * is missing. Nothing here resets it, so every later onResume schedules the delayed
     * third-party check.
     */
    private boolean otherLoginFlag = false;
    private ImageView ivSelect;
    /**
     * Starts false and flips on each tap of ivSelect. It gates password, QQ and WeChat login but
     * not register or reset.
     */
    private boolean agree = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Created in regToWx, which initView calls first, so loginBYWX can use it without a null
     * check.
     */
    private IWXAPI api;

    @Override
    protected void initView() {
        regToWx();
        tvLogin = findViewById(R.id.tv_login);
        tvAddUser = findViewById(R.id.tv_add_user);
        tvResetPwd = findViewById(R.id.tv_reset_pwd);
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserPwd = findViewById(R.id.tv_user_pwd);
        tvAgree = findViewById(R.id.tv_agree);
        ivLoginByQQ = findViewById(R.id.iv_login_qq);
        ivLoginByWX = findViewById(R.id.iv_login_wx);
        ivSelect = findViewById(R.id.iv_select);
        tvLogin.setOnClickListener(this);
        tvAddUser.setOnClickListener(this);
        tvResetPwd.setOnClickListener(this);
        ivLoginByQQ.setOnClickListener(this);
        ivLoginByWX.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        mTencent = Tencent.createInstance(appid, getApplicationContext());
        initAgreement(tvAgree);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // All six views share this listener, and the branch is chosen by view id.
        if (id == R.id.tv_login) {
            if (agree) {
                login();
            } else {
                ToastUtils.getInstance(LoginActivity.this).showShortToast("请勾选下方按钮");
            }
        } else if (id == R.id.tv_add_user) {
            // Register and reset open the same activity and differ only in the workType extra,
            // "add" or "reset".
            Intent intent = new Intent(this, RegisterOrFindActivity.class);
            intent.putExtra("workType", "add");
            startActivity(intent);
        } else if (id == R.id.tv_reset_pwd) {
            Intent intent = new Intent(this, RegisterOrFindActivity.class);
            intent.putExtra("workType", "reset");
            startActivity(intent);
        } else if (id == R.id.iv_login_qq) {
            otherLoginFlag = true;
            // For QQ the install check comes before the agreement check, so a device without QQ
            // gets the not-installed toast even when the box is unchecked. For WeChat the order is
            // reversed: agreement here, installation inside loginBYWX.
            boolean appExist = PackageUtils.isAppExist(mContext, "com.tencent.mobileqq");
            if (appExist) {
                if (agree) {
                    loginByQQ();
                } else {
                    ToastUtils.getInstance(LoginActivity.this).showShortToast("请勾选下方按钮");
                }
            } else {
                ToastUtils.getInstance(LoginActivity.this).showShortToast("你的设备未安装QQ客户端");
            }
        } else if (id == R.id.iv_login_wx) {
            otherLoginFlag = true;
            if (agree) {
                loginBYWX();
            } else {
                ToastUtils.getInstance(LoginActivity.this).showShortToast("请勾选下方按钮");
            }
        } else if (id == R.id.iv_select) {
            // Keeps the checkbox icon in step with the new value of agree.
            agree = !agree;
            if (agree) {
                ivSelect.setImageResource(R.drawable.ic_select_y_w);
            } else {
                ivSelect.setImageResource(R.drawable.ic_select_n_w);
            }
        }
    }

    private void loginBYWX() {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(LoginActivity.this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
            // This class never handles the WeChat response directly. Its only follow-up is the
            // isloginbythird check scheduled in onResume.
            loadingDialog.show();
            loadingDialog.laterDismiss();
        }
    }

    private void loginByQQ() {
        // A new listener is made for each attempt and kept in a field, so onActivityResult can
        // pass the same instance to Tencent.onActivityResultData.
        mIUiListener = new BaseUiListener(getApplicationContext());
        mTencent.login(LoginActivity.this, "all", mIUiListener);
        loadingDialog.show();
        loadingDialog.laterDismiss();
    }

    /**
     * Builds the prefix, the first title, a connector and the second title. Each clickable span
     * covers its whole bracketed title, for example 0 to 8 for the 8-character s1 and 0 to 6 for
     * s2. The spans keep those offsets inside the builder after appending.
     */
    private void initAgreement(TextView tv) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString s1 = new SpannableString("《用户服务协议》");
        SpannableString s2 = new SpannableString("《隐私政策》");

        ClickableSpan spanFuwu = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtils.INSTANCE.e("点击了服务");
                Intent intent = new Intent(LoginActivity.this, AgreementContentActivity.class);
                intent.putExtra("agreement_flag","fuwu");
                LoginActivity.this.startActivity(intent);
            }
        };
        ClickableSpan spanYSzhengce = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtils.INSTANCE.e("点击了隐私");
                Intent intent = new Intent(LoginActivity.this, AgreementContentActivity.class);
                intent.putExtra("agreement_flag","yingsi");
                LoginActivity.this.startActivity(intent);
            }
        };
        s1.setSpan(spanFuwu, 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s2.setSpan(spanYSzhengce, 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both link ranges are painted white over the same full extent as their clickable spans.
        s1.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s2.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("我已阅读并同意").append(s1).append("和").append(s2);
        tv.setText(builder);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void login() {
        // Both fields must pass. If either fails, a single combined toast is shown and no request
        // is sent.
        final boolean isValidUsername = RegularUtils.validatePhoneNumber(tvUserName.getText().toString());
        final boolean isValidPassword = RegularUtils.isPassword(tvUserPwd.getText().toString());
        if (isValidUsername && isValidPassword) {
            // TreeMap keeps the parameters sorted by key, so "mobile" comes before "password".
            Map<String, String> paramsMap = new TreeMap<>();
            paramsMap.put("mobile", tvUserName.getText().toString());
            paramsMap.put("password", MD5Utlis.md5(tvUserPwd.getText().toString()));
            loadingDialog.setTitleText("请稍后...");
            loadingDialog.show();
            HttpUtils.getData(paramsMap, "passport.loginMobile", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.e("手机登录", response);
                    // msg starts empty, so if parsing UserBean throws, the response falls into the
                    // else branch. If the DataBean parse there also throws, the outer catch posts
                    // code 3.
                    String msg ="";
                    try {
                        msg = GsonUtils.parseObject(response, UserBean.class).getMsg();
                    } catch (Exception e) {

                    }
                    try {

                        // On success the stored password is the text as typed, not the hash.
                        // onResume puts it back into tvUserPwd and login() hashes it again.
                        if (msg.equals("OK")) {
                            msg(1);
                            SPUtil.getInstance().putBoolean("islogin", true);
                            SPUtil.getInstance().putBoolean("isrememberuser", true);
                            SPUtil.getInstance().putBoolean("isrememberpwd", true);
                            SPUtil.getInstance().putString("username", tvUserName.getText().toString());
                            SPUtil.getInstance().putString("userpwd", tvUserPwd.getText().toString());
                            // The raw JSON response is kept whole under "userbean".
                            SPUtil.getInstance().putString("userbean",response);
                            finish();
                        } else {
                            // errmsg must be set before msg(2) is posted, because the handler
                            // reads the field when it shows the toast.
                            DataBean data = GsonUtils.parseObject(response, DataBean.class);
                            errmsg = data.getMsg();
                            msg(2);
                            // Clearing both remember flags stops the next onResume from retrying
                            // the auto-login with the rejected credentials.
                            SPUtil.getInstance().putBoolean("islogin", false);
                            SPUtil.getInstance().putBoolean("isrememberuser", false);
                            SPUtil.getInstance().putBoolean("isrememberpwd", false);
                            SPUtil.getInstance().putString("username", "");
                            SPUtil.getInstance().putString("userpwd", "");
                        }
                    } catch (Exception e) {
                        msg(3);
                    }
                }

                @Override
                public void onFailure(String errCode, Exception e) {
                    msg(3);
                }
            });
        } else {
            ToastUtils.getInstance(mContext).showShortToast("请输入正确的账号或密码");
        }
    }

    /**
     * Every message dismisses the loading dialog. Only codes 1, 2 and 3 add a toast, so any other
     * code, such as the 4 posted from onResume, just dismisses the dialog.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            switch (msg.what) {
                case 1:
                    ToastUtils.getInstance(mContext).showShortToast("登录成功");
                    break;
                case 2:
                    ToastUtils.getInstance(mContext).showShortToast(errmsg);
                    break;
                case 3:
                    ToastUtils.getInstance(mContext).showShortToast("请求失败，请重试");
                    break;
            }
        }
    };
    private String errmsg;

    /**
     * Takes a pooled Message with the outcome code and hands it to the main-thread handler, so
     * callers on any thread can report results.
     */
    private void msg(int i) {
        Message msg = Message.obtain();
        msg.what = i;
        handler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-login needs both remember flags, which only a successful login sets. login() still
        // checks the input formats but not agree, so this path skips the checkbox.
        boolean isrememberuser = SPUtil.getInstance().getBoolean("isrememberuser", false);
        if (isrememberuser) {
            tvUserName.setText(SPUtil.getInstance().getString("username"));
            boolean isrememberpwd = SPUtil.getInstance().getBoolean("isrememberpwd", false);
            if (isrememberpwd) {
                tvUserPwd.setText(SPUtil.getInstance().getString("userpwd"));
                login();
            }
        }
        // The Timer task runs on a background thread 3000 ms after resume. It posts code 1 only
        // when isloginbythird is true. Code 4 is always posted, and cancel ends the timer thread
        // after this single run.
        if (otherLoginFlag) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.INSTANCE.e("第三方登录返回时情况------------->" + SPUtil.getInstance().getBoolean("isloginbythird", false));
                    boolean isloginbythird = SPUtil.getInstance().getBoolean("isloginbythird", false);
                    if (isloginbythird) {
                        SPUtil.getInstance().putBoolean("islogin", true);
                        // A third-party login clears the stored username, while the remember flags
                        // from an earlier password login stay as they were.
                        SPUtil.getInstance().putString("username", "");
                        finish();
                        msg(1);
                        LogUtils.INSTANCE.e("------------------------------------------------------------第三方登录成功--------------------------------------------------------");
                    }
                    msg(4);
                    timer.cancel();
                }
            },3000);

        }
    }

    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // 将应用的appId注册到微信
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Results with any other request code only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login result
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private BaseUiListener mIUiListener;
    private Tencent mTencent;
    /**
     * Read in initView when mTencent is created.
     */
    private String appid = "YOUR_QQ_APP_ID";
}
