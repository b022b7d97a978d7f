/*
 * Runs one screen for both registering a phone account and resetting a forgotten password, picked
 * by the "workType" intent extra ("add" or "reset"). The user types a phone number, asks for an
 * SMS code (which starts a 30-second countdown on the code button), ticks the agreement box and
 * submits. Submitting first checks the code with the server through checkCode, then continues with
 * registerByPhone or findPwd. Timer ticks and every request result are posted as numbered messages
 * to a main-looper Handler, which updates the views and the loading dialog.
 */
package com.elmemex.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.utils.TextUtils;
import com.elmemex.base.AgreementContentActivity;
import com.elmemex.base.BaseApplication;
import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.KeyBoardUtlis;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.RegularUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtils;
import com.elmemex.bean.DataBean;
import com.elmemex.measure.R;
import com.elmemex.utils.HttpUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Shared state: downNum and timer drive the countdown, errMsg carries a server message to the
 * handler, and type fixes which flow the submit button finishes.
 */
public class RegisterOrFindActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvGetCode1;
    private TextView tvGetCode2;
    private TextView tvBtn;
    private TextView tvAgree;
    private ImageView ivSelect;
    private LinearLayout ll;
    private EditText etRegisterPhone, etRegisterCode, etRegisterPwd;

    /**
     * Seconds left on the code button; showDownTime counts it down and resets it to 30 when it
     * reaches zero.
     */
    private int downNum;
    /**
     * Null whenever no countdown is running; countDown creates it lazily and showDownTime cancels
     * and clears it when the count ends.
     */
    private Timer timer = null;
    /**
     * Written by the request callbacks just before they post message 5, so the handler shows the
     * server's own message text.
     */
    private String errMsg;
    /**
     * Read once in initView from the "workType" extra; both setTextTip and checkCode switch on it.
     */
    private String type;

    /**
     * Bound to the main looper, so the Timer thread and the request callbacks only send it a
     * message code and all view and dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 1 is a countdown tick, 2 a network failure, 3 code sent, 4 registered, 5
            // server error text, 6 password changed, 9 a bad or unreadable reply, and 7 or 8
            // continue to the register or reset request after the code check passes.
            switch (msg.what) {
                case 1:
                    showDownTime();
                    break;
                case 2:
                    loadingDialog.dismiss();
                    ToastUtils.getInstance(mContext).showShortToast("请求失败，请检查网络");
                    // Setting downNum to 0 makes the next countdown tick end the count and
                    // re-enable the code button, so a failed request does not lock it for 30
                    // seconds.
                    downNum = 0;
                    break;
                case 3:
                    loadingDialog.dismiss();
                    break;
                case 4:
                    loadingDialog.dismiss();
                    ToastUtils.getInstance(mContext).showShortToast("注册成功");
                    break;
                case 5:
                    loadingDialog.dismiss();
                    ToastUtils.getInstance(mContext).showShortToast(errMsg);
                    break;
                case 9:
                    loadingDialog.dismiss();
                    ToastUtils.getInstance(mContext).showShortToast("请求错误");
                    break;
                case 6:
                    loadingDialog.dismiss();
                    ToastUtils.getInstance(mContext).showShortToast("密码修改成功");
                    break;
                case 7:
                    // Reached only after passing checkCode, so registration and reset run strictly
                    // after the server has accepted the SMS code.
                    registerByPhone();
                    break;
                case 8:
                    findPwd();
                    break;
            }
        }
    };
    /**
     * Toggled by the check-box image; submitting is refused while it is false.
     */
    private boolean agree = false;

    private TextWatcher watcher;

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_or_find;
    }

    @Override
    protected void initView() {

        tvGetCode1 = findViewById(R.id.tv_getcode_1);
        tvGetCode2 = findViewById(R.id.tv_getcode_2);
        tvBtn = findViewById(R.id.tv_register_btn);
        tvAgree = findViewById(R.id.tv_agree);
        ivSelect = findViewById(R.id.iv_select);
        ll = findViewById(R.id.ll);
        etRegisterPhone = findViewById(R.id.et_register_phone);
        etRegisterCode = findViewById(R.id.et_register_code);
        etRegisterPwd = findViewById(R.id.et_register_pwd);

        tvGetCode1.setOnClickListener(this);
        tvGetCode2.setOnClickListener(this);
        tvBtn.setOnClickListener(this);
        ivSelect.setOnClickListener(this);

        // The watcher must exist before it is attached, because setWatcher only builds it and
        // stores it in the field.
        setWatcher();
        etRegisterPhone.addTextChangedListener(watcher);

        // type must be non-null here: setTextTip and checkCode switch on it, and a switch on a
        // null String throws NullPointerException.
        type = getIntent().getStringExtra("workType");
        setTextTip();
        KeyBoardUtlis.autoShowKeyBoard(etRegisterPhone);

        initAgreement(tvAgree);
    }

    /**
     * Any value other than "add" or "reset" matches neither case and keeps the texts and
     * visibility from the layout.
     */
    private void setTextTip() {
        switch (type) {
            case "add":
                setTitleText("注册");
                tvBtn.setText("注册");
                etRegisterPwd.setHint("密码");
                visible(ll);
                break;
            case "reset":
                setTitleText("修改密码");
                etRegisterPwd.setHint("设置新密码");
                tvBtn.setText("确定修改");
                invisible(ll);
                break;
        }
    }

    /**
     * The two code buttons swap: tvGetCode1 only shows an error toast, while tvGetCode2 actually
     * requests a code and appears only once the number looks valid.
     */
    private void setWatcher() {
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check runs only at exactly 11 characters, so a 10- or 12-digit entry keeps
                // the inactive button and gets no toast.
                if (s.length() == 11) {
                    if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString())) {
                        tvGetCode1.setVisibility(View.GONE);
                        tvGetCode2.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtils.getInstance(mContext).showShortToast("手机号填写有误");
                    }
                } else {
                    // Any edit away from 11 characters brings back the inactive button and hides
                    // the real one.
                    tvGetCode1.setVisibility(View.VISIBLE);
                    tvGetCode2.setVisibility(View.GONE);
                    // If a countdown is running, forcing downNum to 1 makes showDownTime show "1"
                    // and schedule one last tick, and that tick resets the button to its start
                    // state.
                    if (timer != null) {
                        downNum = 1;
                        showDownTime();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }


    /**
     * The whole notice is built with spans so the two bracketed titles inside one TextView can be
     * tapped separately and open the agreement screen with different "agreement_flag" values.
     */
    private void initAgreement(TextView tvAgree) {
        SpannableStringBuilder agreementText = new SpannableStringBuilder();
        SpannableString userAgreement = new SpannableString("《用户服务协议》");
        SpannableString privacyPolicy = new SpannableString("《隐私政策》");
        userAgreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtils.INSTANCE.e("点击了服务");
                Intent intent = new Intent(mContext, AgreementContentActivity.class);
                intent.putExtra("agreement_flag", "fuwu");
                startActivity(intent);

            }
        }, 0, userAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicy.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtils.INSTANCE.e("点击了隐私");
                Intent intent = new Intent(mContext, AgreementContentActivity.class);
                intent.putExtra("agreement_flag", "yingsi");
                startActivity(intent);

            }
        }, 0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both colour spans cover the full title, including the brackets, matching the clickable
        // range set above.
        userAgreement.setSpan(new ForegroundColorSpan(Color.parseColor("#0068FF")), 0, userAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicy.setSpan(new ForegroundColorSpan(Color.parseColor("#0068FF")), 0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.append("我已阅读并同意").append(userAgreement).append("和").append(privacyPolicy);
        tvAgree.setText(agreementText);

        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans and
        // the titles would do nothing.
        tvAgree.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getcode_1:
                ToastUtils.getInstance(mContext).showShortToast("手机号填写有误");
                break;
            case R.id.tv_getcode_2:
                // Starts the countdown before the request, so the button locks at once even while
                // the code request is still pending.
                downNum = 30;
                countDown();
                getRegisterCode();
                // The button stays unclickable until showDownTime reaches zero and makes it
                // clickable again.
                tvGetCode2.setClickable(false);
                break;
            case R.id.iv_select:
                agree = !agree;
                if (agree) {
                    ivSelect.setImageResource(R.drawable.ic_select_y);
                } else {
                    ivSelect.setImageResource(R.drawable.ic_select_n);
                }
                break;
            case R.id.tv_register_btn:
                KeyBoardUtlis.autoDismissKeyBoard(etRegisterPwd);
                // The agreement box gates only the submit button; requesting a code does not need
                // it.
                if (agree) {
                    checkCode();
                } else {
                    ToastUtils.getInstance(mContext).showShortToast("请先勾选下方按钮");
                }

                break;
        }
    }

    /**
     * Runs once per second from message 1, and each pass reschedules the next one. Example: after
     * a tap sets 30, the ticks show 30, 29 … 1, and the tick that finds 0 restores "重新获取", so
     * about 31 seconds pass before the button works again.
     */
    private void showDownTime() {
        LogUtils.INSTANCE.e("" + downNum);
        // The reset also dismisses the loading dialog and clears the "iscode" preference.
        if (downNum <= 0) {
            downNum = 30;
            timer.cancel();
            timer = null;
            SPUtil.getInstance().putBoolean("iscode", false);
            tvGetCode2.setText("重新获取");
            tvGetCode2.setClickable(true);
            loadingDialog.dismiss();
        } else {
            // The number is shown before it is decremented, so the first visible value equals the
            // starting downNum.
            tvGetCode2.setText("" + downNum);
            downNum--;
            countDown();
        }
    }

    /**
     * Each call schedules a single one-shot task one second ahead rather than a repeating task, so
     * the chain keeps going only while showDownTime calls back in.
     */
    private void countDown() {
        if (timer == null) {
            timer = new Timer();
        }
        // TimerTask.run executes on the Timer's own thread, so it only posts message 1 instead of
        // touching views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                msg(1);
                LogUtils.INSTANCE.e("发送消息成功");
            }
        }, 1000);
    }

    /**
     * Sends the phone, SMS code and new password to "passport.setPassByFind". On an "OK" reply it
     * saves the login and closes the screen; any other reply shows the server message.
     */
    private void findPwd() {
        if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) || RegularUtils.isPassword(etRegisterPwd.getText().toString())) {
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("code", etRegisterCode.getText().toString());
            // The new password goes to the server as its MD5 hash, while the value saved locally
            // on success is the typed text.
            map.put("password", MD5Utlis.md5(etRegisterPwd.getText().toString()));
            loadingDialog.setTitleText("修改密码中...");
            loadingDialog.show();
            HttpUtils.getData(map, "passport.setPassByFind", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String str) {
                    String msg = GsonUtils.parseObject(str, DataBean.class).getMsg();
                    Log.e("重置密码", str + "          str=" + msg);
                    try {
                        // msg is the reply's message field; a reply that cannot be parsed, or has
                        // no message, throws inside this try and is reported as message 9.
                        if (msg.equals("OK")) {
                            msg(6);
                            // Saving the phone and password with "isrememberuser" lets a later
                            // login screen prefill the account that was just reset.
                            SPUtil.getInstance().putString("username", etRegisterPhone.getText().toString());
                            SPUtil.getInstance().putString("userpwd", etRegisterPwd.getText().toString());
                            SPUtil.getInstance().putBoolean("isrememberuser", true);
                            finish();
                        } else {
                            errMsg = GsonUtils.parseObject(str, DataBean.class).getMsg();
                            msg(5);
                        }
                    } catch (Exception e) {
                        msg(9);
                    }
                }

                @Override
                public void onFailure(String msg, Exception e) {
                    msg(2);
                }
            });
        } else {
            ToastUtils.getInstance(mContext).showShortToast("手机号或密码格式错误");
        }
    }

    /**
     * Sends the phone, SMS code, password, process name and distribution channel to
     * "passport.registerByMobile" once both the phone and password formats pass.
     */
    private void registerByPhone() {
        LogUtils.INSTANCE.e("-------------------" + RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) + "-------" + RegularUtils.isPassword(etRegisterPwd.getText().toString()));
        if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) && RegularUtils.isPassword(etRegisterPwd.getText().toString())) {
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("code", etRegisterCode.getText().toString());
            // TreeMap keeps the request parameters in alphabetical key order.
            map.put("package", getApplicationInfo().processName);
            map.put("password", etRegisterPwd.getText().toString());
            // The channel is read from the application's "CHANNEL" meta-data.
            map.put("platform", PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL"));
            loadingDialog.setTitleText("注册账号中...");
            loadingDialog.show();

            HttpUtils.getData(map, "passport.registerByMobile", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String str) {
                    Log.e("注册账号----------->", str);
                    try {
                        // Each branch parses the reply again; an unparsable reply or a null
                        // message field throws and becomes message 9.
                        if (GsonUtils.parseObject(str, DataBean.class).getMsg().equals("OK")) {
                            msg(4);
                            SPUtil.getInstance().putBoolean("isrememberpwd", true);
                            finish();
                        } else {
                            // The early return below means credentials are stored only after an
                            // "OK" reply.
                            Log.e("test", GsonUtils.parseObject(str, DataBean.class).getMsg());
                            errMsg = GsonUtils.parseObject(str, DataBean.class).getMsg();
                            msg(5);
                            return;
                        }
                        // These saves run after finish() was called, which only asks for the
                        // activity to close, so they still run in this callback.
                        SPUtil.getInstance().putString("username", etRegisterPhone.getText().toString());
                        SPUtil.getInstance().putString("userpwd", etRegisterPwd.getText().toString());
                        SPUtil.getInstance().putBoolean("isrememberuser", true);

                    } catch (Exception e) {
                        msg(9);
                    }

                }

                @Override
                public void onFailure(String msg, Exception e) {
                    msg(2);
                }
            });
        } else {
            ToastUtils.getInstance(mContext).showShortToast("手机号或密码格式错误");
        }

    }

    /**
     * Requests an SMS code for the phone from "passport.regcode"; the countdown was already
     * started by the click handler, and this only manages the loading dialog and error toasts.
     */
    private void getRegisterCode() {
        if (!RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString())) {
            ToastUtils.getInstance(mContext).showShortToast("手机号或密码格式错误");
        } else {
            loadingDialog.setTitleText("正在获取验证码");
            loadingDialog.show();
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            // The process name is sent as "package", the same value registerByPhone sends.
            map.put("package", getApplicationInfo().processName);
            HttpUtils.getData(map, "passport.regcode", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String str) {
                    LogUtils.INSTANCE.e("获取验证码----------->" + str);
                    try {
                        // An "OK" reply only closes the dialog (message 3); any other message, or
                        // an unreadable reply, shows the generic request error.
                        if (GsonUtils.parseObject(str, DataBean.class).getMsg().equals("OK")) {
                            msg(3);
                        } else {
                            msg(9);
                        }
                    } catch (Exception e) {
                        msg(9);
                    }

                }

                @Override
                public void onFailure(String msg, Exception e) {
                    msg(2);
                }
            });
        }
    }

    /**
     * First gate of submit. The code must have at least 5 characters (for example "1234" is
     * rejected here with no request), and the phone and password formats must pass; the server
     * then checks the code under "key".
     */
    private void checkCode() {
        final String key = etRegisterCode.getText().toString();
        if (TextUtils.isEmpty(key) || key.length() < 5) {
            ToastUtils.getInstance(mContext).showShortToast("验证码错误");
        } else if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) && RegularUtils.isPassword(etRegisterPwd.getText().toString())) {
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("key", key);
            // This call opens no loading dialog, so messages 5, 9 and 2 call dismiss on a dialog
            // that may not be showing.
            HttpUtils.getData(map, "passport.checkcode", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String str) {
                    LogUtils.INSTANCE.e("校验验证码", str);
                    try {
                        String msg = GsonUtils.parseObject(str, DataBean.class).getMsg();
                        if (msg.equals("OK")) {
                            // Branches through the handler instead of calling the request
                            // directly, so the next request starts from the UI thread.
                            switch (type) {
                                case "add":
                                    msg(7);
                                    break;
                                case "reset":
                                    msg(8);
                                    break;
                            }
                        } else {
                            errMsg = GsonUtils.parseObject(str, DataBean.class).getMsg();
                            msg(5);
                        }
                    } catch (Exception e) {
                        msg(9);
                    }

                }

                @Override
                public void onFailure(String msg, Exception e) {
                    msg(2);
                }
            });
        } else {
            ToastUtils.getInstance(mContext).showShortToast("手机号或密码格式错误");
        }
    }

    /**
     * Stops pending countdown ticks and drops queued handler messages so nothing updates the views
     * or dialog after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel also discards any task that is scheduled but has not run yet.
        if (timer != null) timer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Message.obtain takes a Message from the shared pool; only what is set, and the handler
     * switches on it.
     */
    private void msg(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        handler.sendMessage(msg);
    }
}
