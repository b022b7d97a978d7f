/*
 * Settings screen that routes taps to login, logout, account deletion, the VIP purchase page, the
 * agreements, feedback, weather and house screens, and shows native and banner ads. Login state
 * lives in SPUtil preferences such as "islogin", "isloginbythird" and "userbean". onResume reads
 * those preferences to fill the header, and logout and deletion clear them through deleteDate. The
 * account deletion request reports back through msg into handler, which closes the loading dialog
 * and resets the header. The weather entry first needs GPS on, then the fine location permission,
 * and only then routes.
 */
package com.elmemex.ui.fragment

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.ad.permission.PermissionSetting
import com.elmemex.base.AgreementContentActivity
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GetDataUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtils
import com.elmemex.base.util.toast
import com.elmemex.bean.DataBean
import com.elmemex.measure.R
import com.elmemex.ui.AboutUsActivity
import com.elmemex.ui.activity.FeedBackActivity
import com.elmemex.ui.activity.LoginActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.dialog.DialogDeleteUser
import com.elmemex.ui.dialog.DialogExitLogin
import com.elmemex.utils.HttpUtils
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.frag_setting_rule.*
import java.io.File
import java.util.TreeMap

class SettingFragment: BaseFragment() {

    /**
     * apk 缓存目录
     */
    private val dir: File by lazy { File(context?.externalCacheDir, "apk") }

    private var gdtProportion = 1
    private var ttProportion = 1

    private val gdt: GDT_AD = GDT_AD()
    private val tt: TT_AD = TT_AD()
    private var adController: AdController? = null
    override fun getLayoutId() = R.layout.frag_setting_rule

    private var loadVideoToast: Toast? = null

    fun isActionBar() = true

    override fun initView() {
        // Both ad objects take the host activity; the cast needs the fragment to be attached to an
        // Activity context.
        gdt.setActivity(context as Activity)
        tt.setActivity(context as Activity)

        tv_user_name.setOnClickListener {
            // This row checks only "islogin", while the avatar and logout rows below also treat
            // "isloginbythird" as logged in.
            if (!SPUtil.getInstance().getBoolean("islogin", false)) {
                IntentUtils.toActivity(context as Activity, LoginActivity::class.java)
            } else {
                //弹出dialog，是否退出登陆
                exitLogin()
            }
        }
        iv_user_avatar.setOnClickListener {
            if (!SPUtil.getInstance().getBoolean("islogin", false) && !SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                //跳转登录页面
                startActivity(Intent(mActivity, LoginActivity::class.java))
            } else {
                //弹出dialog，是否退出登陆
                exitLogin()
            }
        }
        rl_mine_loginout.setOnClickListener {
            if (!SPUtil.getInstance().getBoolean("islogin", false) && !SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            } else {
                exitLogin()
            }
        }
        iv_me_top.setOnClickListener {
            IntentUtils.toActivity(context as Activity, PayActivity::class.java)
        }

        rl_mine_vip.setOnClickListener {
            if (GetDataUtils.isVip(true)){
                Toast.makeText(mActivity.applicationContext,"您已成为VIP",Toast.LENGTH_SHORT).show()
            }else{
                IntentUtils.toActivity(context as Activity, PayActivity::class.java)
            }
        }

        rl_mine_fuwu.setOnClickListener {
            // Both agreement rows open the same activity and differ only in the "agreement_flag"
            // extra.
            var intent = Intent(context, AgreementContentActivity::class.java)
            intent.putExtra("agreement_flag", "fuwu")
            startActivity(intent)
        }

        rl_mine_yinsi.setOnClickListener {
            var intent = Intent(context, AgreementContentActivity::class.java)
            intent.putExtra("agreement_flag", "yingsi")
            startActivity(intent)
        }

        rl_mine_update.setOnClickListener {
            ToastUtils.getInstance(context).showShortToast("当前为最新版本")
        }

        rl_about_us.setOnClickListener{
            IntentUtils.toActivity(context as Activity, AboutUsActivity::class.java)
        }

        rl_mine_feedback.setOnClickListener {
            startActivity(Intent(context, FeedBackActivity::class.java))
        }

        rl_mine_zhuxiao.setOnClickListener {
            // Deletion is offered only when "islogin" is set; a third-party-only login gets the
            // "please log in" toast.
            if (!SPUtil.getInstance().getBoolean("islogin"))
                ToastUtils.getInstance(mActivity).showShortToast("请先登录")
            else
                deleteUser()
        }

        /**
         * 天气跳转
         */
        ll_weather.setOnClickListener{
            // The flag is set before the GPS check, so it is set even when the tap ends in the
            // system location settings.
            ForegroundObserver.hideAd = true
            // isOpenGPS opens the location settings itself when GPS is off; false just ends this
            // click.
            if (!isOpenGPS()) return@setOnClickListener
            AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .onDenied {
                    // The settings prompt appears only for a permanently denied permission; an
                    // ordinary denial does nothing.
                    if (AndPermission.hasAlwaysDeniedPermission(this, it)) {
                        PermissionSetting(context as Activity).showSetting(it)
                    }
                }
                .onGranted {
                    jumpWeatherHome()
                }
                .start()
        }

        /**
         * 户型跳转
         */
        ll_house.setOnClickListener { IntentUtils.toActivity("/house/main/HomeActivity") }

        /**
         * 广告
         */
        adController?.destroy()
        // "list_page" is the placement key handed to the builder; the native ad goes into
        // ll_native_ad and the banner into bannerAd.
        adController = AdController.Builder(context as Activity,"list_page")
            .setContainer(ll_native_ad)
            .setBannerContainer(bannerAd)
            .create()
        // Created and shown once per view setup; the one of an earlier view is released first, the
        // last in onDestroy.
        adController?.show()
    }


    /**
     * 退出登陆 dialog
     */
    private fun exitLogin(){
        // The listener is attached right after show, so it is already set before the user can tap
        // either button.
        val exitDialog = DialogExitLogin()
        exitDialog.show(childFragmentManager,"退出登录")
        exitDialog.setLoginListener(object : DialogExitLogin.DialogExitLoginListener{
            override fun yes() {
                // Clearing the preferences first means the next onResume also shows the logged-out
                // header; the lines below reset it at once.
                deleteDate()
                exitDialog.dismiss()
                Toast.makeText(mActivity,"退出成功",Toast.LENGTH_SHORT).show()

                tv_user_name.text = "立即登录"
                tv_me_tip.text = "登录后享受更多服务"
                iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
                gone(rl_mine_zhuxiao, rl_mine_loginout)
            }

            override fun no() {
                exitDialog.dismiss()
            }
        })
    }

    /**
     *  注销 dialog
     */
    private fun deleteUser(){
        val deleteDialog = DialogDeleteUser()
        deleteDialog.show(childFragmentManager,"注销")
        deleteDialog.setZhuXiaoListener(object : DialogDeleteUser.DialogDeleteUserListener{
            override fun yes() {
                // If the stored user bean is missing or cannot be parsed, the exception is printed
                // and the request goes out with an empty id.
                var id = ""
                try {
                    id = "" + GsonUtils.parseObject(
                        SPUtil.getInstance().getString("userbean"),
                        UserBean::class.java
                    ).data.id
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A TreeMap keeps the parameters ordered by key.
                val params: MutableMap<String, String> = TreeMap()
                params["id"] = id
                loadingDialog.setTitleText("注销中...")
                // The loading dialog stays up until handler receives the result, whatever the
                // outcome.
                loadingDialog.show()
                HttpUtils.getData(params, "passport.unregister",
                    object : HttpUtils.RequestCallback {
                        override fun onSuccess(response: String) {
                            LogUtils.e("注销------------->$response")
                            try {
                                val dataBean = GsonUtils.parseObject(response, DataBean::class.java)
                                // Only an exact "OK" counts as success; any other msg, or a reply
                                // that fails to parse, is reported as failure (1).
                                if (dataBean.msg.equals("OK")) {
                                    deleteDate()
                                    this@SettingFragment.msg(0)
                                } else this@SettingFragment.msg(1)
                            } catch (e: Exception) {
                                this@SettingFragment.msg(1)
                            }
                        }

                        override fun onFailure(msg: String?, e: Exception?) {
                            this@SettingFragment.msg(1)
                        }
                    })
                // The confirm dialog closes as soon as the request is started, without waiting for
                // the reply.
                deleteDialog.dismiss()
            }

            override fun no() {
                deleteDialog.dismiss()
            }
        })
    }

    /**
     * 清除用户数据
     */
    fun deleteDate(){
        // Every login flag is reset to false and every stored credential or name to an empty
        // string, so all the login checks in this class see a logged-out user.
        SPUtil.getInstance().putBoolean("islogin", false);
        SPUtil.getInstance().putBoolean("iscode", false);
        SPUtil.getInstance().putBoolean("isrememberpwd", false);
        SPUtil.getInstance().putBoolean("isrememberuser", false);
        SPUtil.getInstance().putBoolean("isloginbythird", false);
        SPUtil.getInstance().putString("openid", "");
        SPUtil.getInstance().putString("logintype", "");
        SPUtil.getInstance().putString("userbean", "");
        SPUtil.getInstance().putString("username", "");
        SPUtil.getInstance().putString("userpwd", "");
        SPUtil.getInstance().putString("othername", "");
    }


    /**
     * Set in onResume from the stored names and shown in tv_user_name.
     */
    var userName : String = ""

    /**
     * 0 reports a successful deletion and 1 a failed one; posting through handler moves the UI
     * work onto handler's thread, whatever thread the HTTP callback runs on.
     */
    fun msg(num : Int){
        val message = Message.obtain()
        message.what = num
        handler.sendMessage(message)
    }

    /**
     * Built without an explicit Looper, the handler uses the Looper of the thread that constructs
     * the fragment.
     */
    var handler = Handler(Handler.Callback { message ->
        loadingDialog.dismiss()
        // The loading dialog was dismissed above for both outcomes; returning false lets
        // Handler.handleMessage run as well.
        when (message.what) {
            0 -> {
                ToastUtils.getInstance(mActivity).showShortToast("注销成功")
                // The views are gone if the screen was left before the reply
                if (view == null) return@Callback false
                tv_user_name.text = "立即登录"
                tv_me_tip.text = "登录后享受更多服务"
                iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
                gone(rl_mine_zhuxiao, rl_mine_loginout)
            }
            1 -> ToastUtils.getInstance(mActivity).showShortToast("注销失败")
        }
        false
    })

    private fun jumpWeatherHome(){
        // The loading indicator shown here is dismissed in onStop, once the weather screen covers
        // this one.
        showLoading()
        IntentUtils.toActivity("/weather/main/WeatherActivity")
    }

    override fun onStop() {
        super.onStop()
        dismissLoading()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 2 is handled, and only its first grant result is checked before
        // routing to weather.
        when(requestCode){
            2->{
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { //允许了权限
                    jumpWeatherHome()
                }
            }
        }
    }

    fun isOpenGPS(): Boolean {
        val locationManager =
            context?.getSystemService(Service.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; network-based location being on does not count.
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return if (gps) {
            true
        } else {
            toast(R.string.openLocation)
            // Request code 101 is passed along with the settings intent.
            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101)
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adController?.destroy()
    }

    override fun onResume() {
        super.onResume()

        //判断是否登陆
        if (!SPUtil.getInstance().getBoolean("islogin", false)){
            tv_user_name.text = "立即登录"
            tv_me_tip.text = "登录后享受更多服务"
            iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_1)
            gone(rl_mine_zhuxiao, rl_mine_loginout)
        }else{
            visible(rl_mine_zhuxiao, rl_mine_loginout)
            //用户名
            userName = if (
                SPUtil.getInstance().getString("username", "").equals("")
                && SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                val otherName: String = SPUtil.getInstance().getString("othername", "")
                if (TextUtils.isEmpty(otherName)) {
                    "用户" +
                            GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java).data.id
                } else {
                    otherName
                }
            } else {
                SPUtil.getInstance().getString("username", "")
            }
            tv_user_name.text = userName
            iv_user_avatar.setImageResource(R.mipmap.icon_user_avatar_2)

            if (!GetDataUtils.isVip(true)) {
                tv_me_tip.text = "开通VIP享受更多服务"
            } else {
                var expiry = ""
                try {
                    // The text is cut at the last space, dropping everything after it; with no
                    // space, lastIndexOf gives -1, substring throws, and the catch leaves expiry
                    // empty.
                    expiry = GetDataUtils.vipExpireTime().substring(0, GetDataUtils.vipExpireTime()
                        .lastIndexOf(" "))
                    expiry.substring(0, expiry.indexOf("-") + 1)
                    // A vipLevel of 13 replaces the date text with "永久".
                    if (GetDataUtils.vipLevel() == 13) {
                        expiry = "永久"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                tv_me_tip.text = "会员到期时间: $expiry"

            }
        }

        // Ads are hidden for VIPs using isVip(false), separately from the login branch above, so
        // this runs whether or not the user is logged in.
        if (GetDataUtils.isVip(false)) {
            gone(bannerAd, ll_native_ad)
        } else {
            visible(bannerAd, ll_native_ad)
        }

    }
}
