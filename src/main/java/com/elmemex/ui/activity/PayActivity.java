/*
 * Sells VIP membership: it lists four plans in a RecyclerView, lets the user pick Alipay or
 * WeChat, and on Buy starts a payment page inside webLayout through PayUtils.payByWXOrALI. Eight
 * seconds later it asks whether the payment finished. Either answer tears down the web page and
 * logs in again, by third-party or mobile login, to fetch fresh user data. The login callbacks
 * report result codes 1 to 3 through msg() to the main-looper handler, which closes the loading
 * dialog and shows a toast. The handler also carries the delayed prompt, so onDestroy clears both
 * at once.
 */
package com.elmemex.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elmemex.base.AgreementContentActivity;
import com.elmemex.base.BaseConstant;
import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GetDataUtils;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtils;
import com.elmemex.base.widget.loaddialog.LoadingDialog;
import com.elmemex.bean.DataBean;
import com.elmemex.bean.PayBean;
import com.elmemex.measure.R;
import com.elmemex.ui.adapter.VipRecylerViewAdapter;
import com.elmemex.ui.dialog.ConfirmPaymentDialog;
import com.elmemex.utils.HttpUtils;
import com.elmemex.utils.PayUtils;
import com.elmemex.widget.SmoothCheckBox;
import com.just.agentweb.AgentWeb;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    private final String ALI_PAY = "ali";
    private final String WX_PAY = "wx";
    List<PayBean> list;
    /**
     * Holds either ALI_PAY or WX_PAY; buyVip treats any value other than ALI_PAY as WeChat.
     */
    private String payType = ALI_PAY;
    private TextView agreeText;
    private SmoothCheckBox smoothCheckBox;
    ImageView ckAliPay;
    ImageView ckWeChatPay;
    LinearLayout webLayout;

    LinearLayout aliPay,wxPay;
    /**
     * Keeps payType and the two check icons in step; the image views must already be bound, which
     * is why initView calls this only after its findViewById calls.
     */
    public void setPayType(String type){
        this.payType = type;
        if (type.equals(ALI_PAY)) {
            ckAliPay.setImageResource(R.drawable.icon_vip_select);
            ckWeChatPay.setImageResource(R.drawable.icon_vip_noselect);
        } else {
            ckAliPay.setImageResource(R.drawable.icon_vip_noselect);
            ckWeChatPay.setImageResource(R.drawable.icon_vip_select);
        }
    }
    RecyclerView recyclerView;
    public Context context;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void initView() {
        context = mContext;
        recyclerView = findViewById(R.id.recyclerView);
        webLayout = findViewById(R.id.web);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_btn_buy).setOnClickListener(this);
        ckAliPay = findViewById(R.id.ck_ali_pay);
        ckWeChatPay = findViewById(R.id.ck_wechat_pay);
        agreeText = findViewById(R.id.agree_text);
        smoothCheckBox = findViewById(R.id.smooth_cb);
        aliPay = findViewById(R.id.ali_pay);
        wxPay = findViewById(R.id.wx_pay);
        aliPay.setOnClickListener(this);
        wxPay.setOnClickListener(this);
        setPayType(ALI_PAY);
        // Without a LinkMovementMethod the ClickableSpan in the agreement text would never receive
        // taps.
        agreeText.setMovementMethod(new LinkMovementMethod());
        agreeText.setText(getAgreeText());
        // The plan list must exist before the adapter is built, because the adapter is handed this
        // same list and buyVip later reads its selection from it.
        addDataForlist();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VipRecylerViewAdapter(list));
        setTitleText("VIP购买");


        // The free-trial entry appears only on the "_huawei" channel, when no trial start time is
        // stored (0 means never started) and the user is not yet VIP.
        List<String> age = new ArrayList<>();
        age.add("_huawei");

        boolean open = age.contains(BaseConstant.INSTANCE.getChannel()) && SPUtil.getInstance().getLong("free_start_time_key", 0) == 0 && !GetDataUtils.isVip(true);
        if (open) {
            setRightText("免费试用", R.color.pay_page_free_text_color, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg;
                    // The button stays visible after use, so the stored time is checked again: the
                    // first tap stores the current millis, and every later tap sees a value above
                    // 0 and only shows the "already tried" message.
                    if (SPUtil.getInstance().getLong("free_start_time_key", 0) > 0) {
                        msg = "您已经试用过了";
                    } else {
                        SPUtil.getInstance().putLong("free_start_time_key", System.currentTimeMillis());
                        msg = "恭喜您获得一分钟免费试用资格";
                    }
                    new AlertDialog.Builder(PayActivity.this)
                            .setTitle("温馨提示")
                            .setMessage(msg)
                            .setPositiveButton("确定", null)
                            .show();
                }
            });
        }

        setShowBackImg(true);//显示标题返回按钮
        // Lets the user dismiss the loading dialog by tapping it, and resets showDialog as it does
        // so.
        loadingDialog.setClickListener(new LoadingDialog.clickListener() {
            @Override
            public void click() {
                showDialog=0;
                loadingDialog.dismiss();

            }
        });


    }

    /**
     * Builds four plans. Only the first (permanent, 18.0) is created with the selected flag true,
     * so it is the default choice. Each product name is the app name plus the term.
     */
    private void addDataForlist() {
        list = new ArrayList<>();
        list.add(new PayBean("VIP13", "永久卡", 18.0, true,PackageUtils.getAppName(this)+"永久VIP",PackageUtils.getAppName(this)+"永久VIP"));
        list.add(new PayBean("VIP1", "一个月", 17.00, false,PackageUtils.getAppName(this)+"一个月VIP",PackageUtils.getAppName(this)+"一个月VIP"));
        list.add(new PayBean("VIP3", "三个月", 17.99, false,PackageUtils.getAppName(this)+"三个月VIP",PackageUtils.getAppName(this)+"三个月VIP"));
        list.add(new PayBean("VIP12", "一年", 22.99, false,PackageUtils.getAppName(this)+"一年VIP",PackageUtils.getAppName(this)+"一年VIP"));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_btn_buy) {
            // Buy is gated in order: without the "islogin" flag it opens LoginActivity; an
            // existing VIP gets a toast; if the agreement box is unchecked, ConfirmPaymentDialog's
            // confirm action ticks the box and then proceeds to buyVip.
            if(SPUtil.getInstance().getBoolean("islogin",false)){
                if (!GetDataUtils.isVip(true)) {
                    if (smoothCheckBox.isChecked()) {
                        buyVip();
                    } else {
                        new ConfirmPaymentDialog(this, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                smoothCheckBox.setChecked(true);
                                buyVip();
                                return null;
                            }
                        }).show();
                    }
                }else{
                    Toast.makeText(context, "您已是VIP", Toast.LENGTH_SHORT).show();
                }
            }else {
                startActivity(new Intent(PayActivity.this, LoginActivity.class));
            }
        } else if (id == R.id.ali_pay) {
            setPayType(ALI_PAY);
        } else if (id == R.id.wx_pay) {
            setPayType(WX_PAY);
        }
    }

    private SpannableStringBuilder getAgreeText() {
        SpannableStringBuilder agreeTextSpannableStringBuilder = new SpannableStringBuilder();
        //会员协议条款

        SpannableString vipAgreement = new SpannableString("《会员服务协议》");
        vipAgreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AgreementContentActivity.class);
                intent.putExtra("agreement_flag", "fuwu");

                startActivity(intent);
            }
        }, 0, vipAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipAgreement.setSpan(new ForegroundColorSpan(Color.parseColor("#0068FF")), 0, vipAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //同意协议条件部分
        agreeTextSpannableStringBuilder.append("我已阅读并同意").append(vipAgreement).append("。");

        return agreeTextSpannableStringBuilder;
    }
    int showDialog=0;
    boolean isPaying=false;
    private void buyVip() {
        isPaying=true;//记录支付开始状态
        showDialog=0;

        Log.e("支付测试----->", "开始执行充值事件");
        PayBean payBean = new PayBean();
        // Takes the first plan whose select flag is set; if none is set, the default-constructed
        // PayBean from above is sent instead.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSelect()) {
                payBean = list.get(i);
                break;
            }
        }
        String payChannel;
        if (this.payType.equals(ALI_PAY)) {
            payChannel = "ALI";
            // Payment only starts if the matching wallet app package is installed; otherwise a
            // toast is shown and the method returns before the loading dialog appears.
            if (!PackageUtils.isAppExist(this, "com.eg.android.AlipayGphone")) {
                ToastUtils.getInstance(this).showShortToast("支付宝未安装");
                return;
            }
        } else {
            payChannel = "WX";
            if (!PackageUtils.isAppExist(this, "com.tencent.mm")) {
                ToastUtils.getInstance(this).showShortToast("微信未安装");
                return;
            }
        }
        loadingDialog.show();
        loadingDialog.isVisibility();



        // The returned AgentWeb is captured by the delayed prompt below, so its page stays alive
        // until the user answers.
        AgentWeb agentWeb = PayUtils.payByWXOrALI(this, webLayout, payBean, payChannel);

        //延时8秒弹窗询问是否完成支付
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                new AlertDialog.Builder(PayActivity.this)
                        .setCancelable(false)
                        .setMessage("是否完成支付？")
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                agentWeb.destroy();
                                //跳回之后
                                check();
                            }
                        })
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                agentWeb.destroy();
                                //跳回之后
                                check();
                            }
                        })
                        .show();
            }
        },8000);


    }

    /**
     * Re-authenticates the way the user originally logged in, chosen by the "isloginbythird" flag,
     * so that the stored user data reflects the new purchase. The loading dialog stays up until
     * the handler receives a result code.
     */
    private void check() {

        loadingDialog.show();
        if (SPUtil.getInstance().getBoolean("isloginbythird")) {
            otherLogin();
        } else {
            login();
        }
    }

    /**
     * Closes the page whenever it resumes for a user who is already VIP, for example on return
     * from LoginActivity or from the wallet app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (GetDataUtils.isVip(true)) {
            finish();
        }
    }

    /**
     * Logs in again with the stored openid and login type.
     */
    private void otherLogin() {
        //如果是第三方登录带着参数：openid，type
        Map<String, String> map = new TreeMap<>();
        map.put("openId", SPUtil.getInstance().getString("openid"));
        map.put("type", SPUtil.getInstance().getString("logintype"));
        HttpUtils.getData(map, "passport.loginThird", new HttpUtils.RequestCallback() {

            @Override
            public void onSuccess(String data) {
                LogUtils.INSTANCE.e("支付后--------->" + data);
                // The reply is parsed first as UserBean and then as DataBean; either one supplies
                // msg, and failing both reports code 3.
                String islogin;
                try {
                    //解析bean类
                    UserBean userBean = GsonUtils.parseObject(data, UserBean.class);
                    islogin = userBean.getMsg();
                } catch (Exception e) {
                    try {
                        //解析bean类
                        DataBean userBean = GsonUtils.parseObject(data, DataBean.class);
                        islogin = userBean.getMsg();

                    } catch (Exception es) {
                        msg(3);
                        return;
                    }
                }
                try {
                    // Only "OK" counts as success; a null msg throws here and is turned into code
                    // 3 by the catch below.
                    if (islogin.equals("OK")) {
                        // Saves the raw reply as "userbean" and re-marks third-party login. The
                        // VIP check that follows picks code 2 and closes the page, or code 1
                        // (payment failed).
                        SPUtil.getInstance().putString("userbean", data);
                        SPUtil.getInstance().putBoolean("isloginbythird", true);
                        if (GetDataUtils.isVip(true)) {
                            msg(2);
                            finish();
                        } else {
                            msg(1);
                        }
                    } else {
                        msg(3);
                    }
                } catch (Exception e) {
                    msg(3);
                }

            }

            @Override
            public void onFailure(String message, Exception e) {
                msg(3);
                return;
            }
        });
    }

    /**
     * Logs in again with the stored mobile number and the MD5 of the stored password, then handles
     * the reply exactly as otherLogin does, except that it does not set "isloginbythird".
     */
    private void login() {
        Map<String, String> map = new TreeMap<>();
        map.put("mobile", SPUtil.getInstance().getString("username"));
        map.put("password", MD5Utlis.md5(SPUtil.getInstance().getString("userpwd")));

        HttpUtils.getData(map, "passport.loginMobile", new HttpUtils.RequestCallback() {

            @Override
            public void onSuccess(String data) {
                String islogin;
                LogUtils.INSTANCE.e("支付后--------->" + data);
                try {
                    //解析bean类
                    UserBean userBean = GsonUtils.parseObject(data, UserBean.class);
                    islogin = userBean.getMsg();

                } catch (Exception e) {
                    try {
                        DataBean userBean = GsonUtils.parseObject(data, DataBean.class);
                        islogin = userBean.getMsg();
                    } catch (Exception es) {
                        msg(3);
                        return;
                    }

                }
                try {
                    if (islogin.equals("OK")) {
                        SPUtil.getInstance().putString("userbean", data);
                        if (GetDataUtils.isVip(true)) {
                            msg(2);
                            finish();
                        } else {
                            msg(1);
                        }
                    } else {
                        msg(3);
                    }

                } catch (Exception e) {
                    msg(3);

                }

            }

            @Override
            public void onFailure(String message, Exception e) {
                msg(3);

            }
        });
    }

    /**
     * Wraps a result code in a pooled Message so that the dialog and the toast are handled on the
     * main looper, whatever thread the HTTP callback runs on.
     */
    private void msg(int type) {
        Message message = Message.obtain();
        message.what = type;
        handler.sendMessage(message);
    }

    /**
     * Every message first dismisses the loading dialog. Code 1 shows payment failed, 2 shows
     * payment succeeded and 3 asks to retry; any other code only dismisses the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if (msg.what == 1) {
                Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(mContext, "请求失败,请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops both the pending 8-second prompt and any undelivered result codes, so
        // neither runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }
}
