/*
 * Home screen of a measuring-tool app: it silently signs in a remembered user, links each tool
 * tile to its screen and shows home-page ads. Two stored flags pick the sign-in path. A
 * third-party sign-in posts the stored openid and type; otherwise the stored mobile and an MD5 of
 * the stored password are posted, and the reply is written back to SPUtil. Ruler and distance
 * tiles send non-VIP users to PayActivity, and camera, microphone and location tools ask for
 * permission first. The flash tile toggles the torch with isOpen as shared on/off state, and
 * onResume sizes the banner by VIP status.
 */
package com.elmemex.ui.fragment

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.DensityUtil
import com.elmemex.base.util.GetDataUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.util.toast
import com.elmemex.base.bean.UserBean
import com.elmemex.bean.DataBean
import com.elmemex.measure.R
import com.elmemex.ui.CompassActivity
import com.elmemex.ui.CycleRulerActivity
import com.elmemex.ui.HandleActivity
import com.elmemex.ui.HorizontalActivity
import com.elmemex.ui.SoundActivity
import com.elmemex.ui.activity.MirrorActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.activity.RangingActivity
import com.elmemex.ui.activity.RulerActivity
import com.elmemex.utils.HttpUtils

import java.util.TreeMap

class RulerHomeFragment : BaseFragment() {

    /**
     * Created in initView only when an activity is attached, and shown straight away.
     */
    private var adController: AdController? = null
    /**
     * Starts false, so the first flash tap lights the torch; openFlashLight flips it on every
     * successful toggle and both API paths read it to choose on or off.
     */
    var isOpen:Boolean = false
    // Below API 23 the torch stays lit only while the camera is held
    private var torchCamera: Camera? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_ruler_home2
    }

    override fun initView() {


        // Sign-in runs only when "islogin" is stored as true; "isloginbythird" then chooses
        // wxLogin over the mobile login.
        if (SPUtil.getInstance().getBoolean("islogin",false)){
            if (SPUtil.getInstance().getBoolean("isloginbythird",false)){
                LogUtils.e("首页微信登录")
                wxLogin()
            }else{
                LogUtils.e("首页手机登录")
                login()
            }
        }




        requireView().findViewById<LinearLayout>(R.id.rulerBtn2).setOnClickListener {
            // Non-VIP users are sent to PayActivity instead of the ruler.
            if (!GetDataUtils.isVip(false)) {
                startActivity(Intent(context, PayActivity::class.java))
            } else {
                IntentUtils.toActivity(context, RulerActivity::class.java)
            }

        }
        requireView().findViewById<LinearLayout>(R.id.cycleRulerBtn2).setOnClickListener {
            // If the fragment has no context the tap does nothing; otherwise the opening of the
            // screen is handed to PermissionUtils.askPermission as its callback, together with a
            // rationale message.
            this.context?.let { it1 ->
                PermissionUtils.askPermission(
                    it1, "我们将向您申请相机权限，我们需要该权限来调用摄像头拍摄当前场景",
                    Manifest.permission.CAMERA
                ) {
                    IntentUtils.toActivity(context, CycleRulerActivity::class.java)
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.flashBtn2).setOnClickListener {
            openFlashLight()
        }
        requireView().findViewById<LinearLayout>(R.id.dbBtn2).setOnClickListener {
            this.context?.let { it1 ->
                PermissionUtils.askPermission(
                    it1, "我们将向您申请录音权限，我们需要该权限来调用麦克风以采集当前场景中的声音",
                    Manifest.permission.RECORD_AUDIO
                ) {
                    IntentUtils.toActivity(context, SoundActivity::class.java)
                }
            }

        }
        requireView().findViewById<LinearLayout>(R.id.compassBtn2).setOnClickListener {
            // Coarse and fine location are requested together in one call.
            this.context?.let { it1 ->
                PermissionUtils.askPermission(
                    it1, "我们将向您申请定位权限，我们需要该权限来获取您当前位置信息",
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) {
                    IntentUtils.toActivity(context, CompassActivity::class.java)
                }
            }

        }
        requireView().findViewById<LinearLayout>(R.id.gradienterBtn2).setOnClickListener {
            IntentUtils.toActivity(context, HorizontalActivity::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.distanceBtn2).setOnClickListener {
            // The distance tool combines both gates: the VIP check comes first, then the camera
            // permission.
            if (!GetDataUtils.isVip(false)) {
                startActivity(Intent(context, PayActivity::class.java))
            } else {
                this.context?.let { it1 ->
                    PermissionUtils.askPermission(
                        it1, "我们将向您申请相机权限，我们需要该权限来调用摄像头拍摄当前场景",
                        Manifest.permission.CAMERA
                    ) {
                        IntentUtils.toActivity(context, RangingActivity::class.java)
                    }
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.markBtn2).setOnClickListener {
            this.context?.let { it1 ->
                PermissionUtils.askPermission(
                    it1, "我们将向您申请相机权限，我们需要该权限来调用摄像头拍摄当前场景",
                    Manifest.permission.CAMERA
                ) {
                    IntentUtils.toActivity(context, HandleActivity::class.java)
                }
            }

        }
        requireView().findViewById<LinearLayout>(R.id.mirror).setOnClickListener {
            this.context?.let { it1 ->
                PermissionUtils.askPermission(
                    it1, "我们将向您申请相机权限，我们需要该权限来调用摄像头拍摄当前场景",
                    Manifest.permission.CAMERA
                ) {
                    startActivity(Intent(context,MirrorActivity::class.java))
                }
            }
        }

        // The ad controller is given the content and banner containers of this layout under the
        // "home_page" key.
        if (activity != null) {
            adController = AdController.Builder(activity as Activity, "home_page")
                .setContainer(requireView().findViewById(R.id.frameLayout2))
                .setBannerContainer(requireView().findViewById(R.id.bannerAd2)).create()
            adController?.show()
        }
    }

    /**
     * Re-authenticates a third-party user through "passport.loginThird". A failure is ignored, so
     * the stored state stays as it was.
     */
    private fun wxLogin() {
        val params = mapOf(
            "openId" to SPUtil.getInstance().getString("openid"),
            "type" to SPUtil.getInstance().getString("logintype")
        )
        HttpUtils.getData(params, "passport.loginThird", object : HttpUtils.RequestCallback {
            override fun onFailure(msg: String, e: Exception) {
            }

            override fun onSuccess(response: String) {
                LogUtils.e("首页微信登录---->"+response)
                var token = ""
                // The reply is parsed as UserBean first. If that throws, it is parsed again as
                // DataBean just to read msg, and a second failure propagates out of onSuccess.
                try {
                    token = GsonUtils.parseObject(response, UserBean::class.java).msg
                } catch (e: Exception) {
                    token = GsonUtils.parseObject(response, DataBean::class.java).msg
                }
                // The reply is saved as "userbean" only when msg is "OK"; any other reply leaves
                // the stored login flags untouched.
                if (token == "OK") {
                    SPUtil.getInstance().putString("userbean", response)
                    SPUtil.getInstance().putBoolean("isloginbythird",true)
                }
            }

        }
        )
    }

    private fun login() {
        // A TreeMap iterates keys in sorted order, so the params come out as mobile then password.
        // The password is sent as the MD5 of the stored plain value.
        val params = TreeMap<String,String>()
        params["mobile"] = SPUtil.getInstance().getString("username")
        params["password"] = MD5Utlis.md5(SPUtil.getInstance().getString("userpwd"))
        HttpUtils.getData(params, "passport.loginMobile", object : HttpUtils.RequestCallback {
            override fun onFailure(msg: String, e: Exception) {
            }

            override fun onSuccess(response: String) {
                LogUtils.e("进入软件获取用户资料："+response)
                // The reply is stored before msg is checked, so even a rejected reply replaces the
                // saved user data.
                SPUtil.getInstance().putString("userbean",response)
                var token = ""
                try {
                    token = GsonUtils.parseObject(response, UserBean::class.java).msg
                } catch (e: Exception) {
                    token = GsonUtils.parseObject(response, DataBean::class.java).msg
                }
                // Any msg other than "OK" logs the user out. The login and remember flags and the
                // stored credentials are cleared, so the next initView skips sign-in.
                if (token != "OK"){
                    SPUtil.getInstance().putBoolean("islogin", false)
                    SPUtil.getInstance().putBoolean("isrememberuser", false)
                    SPUtil.getInstance().putBoolean("isrememberpwd", false)
                    SPUtil.getInstance().putString("username", "")
                    SPUtil.getInstance().putString("userpwd", "")
                }
            }

        }
        )

    }

    /**
     * On API 23 and above the torch is driven through CameraManager without opening a camera.
     * Older devices go through Camera parameters, which is why the annotation is paired with the
     * runtime SDK check below.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun openFlashLight() {
        // On a device without a flash a tip toast is shown, and isOpen and torchCamera stay
        // unchanged.
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            toast(R.string.tips_flash)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager =
                requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = cameraManager.cameraIdList
            // Stays "0" if no non-front camera reports a flash. Example: ids "0", "1" and "2",
            // where "1" faces front and both "0" and "2" have a flash, give "2".
            var id = "0"
            // Use the last non-front camera that has a flash unit
            for (cameraID in ids) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraID)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // A null facing is treated as not front-facing.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) continue
                val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                if (flashAvailable != null && flashAvailable) {
                    id = cameraID
                }
            }
            // The same id is chosen on every tap, so turning the torch off targets the camera that
            // was lit.
            if (!isOpen) {
                cameraManager.setTorchMode(id, true)
                isOpen = true
            }else{
                cameraManager.setTorchMode(id, false)
                isOpen = false
            }
        } else {
            // The legacy path keeps the camera open while the torch is on and releases it when it
            // goes off.
            val camera: Camera = torchCamera ?: Camera.open()
            // The camera comes from torchCamera when the torch is already on, and from a freshly
            // opened camera otherwise. Parameters are read from it here and changed below.
            val parameters = camera.parameters
            if (!isOpen) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                isOpen = true
            } else {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                isOpen = false
            }
            // Changes to the Parameters object take effect only once it is assigned back to the
            // camera.
            camera.parameters = parameters
            // When the torch is on, the camera is kept to keep it lit. When it is off, the preview
            // is stopped and the camera released, and the field is cleared so the next tap opens a
            // new one.
            if (isOpen) {
                torchCamera = camera
            } else {
                camera.stopPreview()
                camera.release()
                torchCamera = null
            }
        }
    }


    /**
     * This runs on every resume, so a VIP change made while away is reflected when the fragment
     * returns. VIP users get a zero-height banner container and a hidden frameLayout2. Others get
     * wrap-content height and a visible frameLayout2.
     */
    override fun onResume() {
        super.onResume()
        val params : RelativeLayout.LayoutParams
        if (GetDataUtils.isVip(true)){
            params =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            gone(requireView().findViewById(R.id.frameLayout2))
        }else{
            params =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            visible(requireView().findViewById(R.id.frameLayout2))

        }
        // Both cases share a 90dp top margin, converted to pixels with the application context
        // before the params are applied to bannerAd2.
        params.topMargin = DensityUtil.dipTopx(mActivity.applicationContext,90F)
        requireView().findViewById<FrameLayout>(R.id.bannerAd2).layoutParams = params
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a camera still held for a lit torch below API 23. The field is left as it is.
        torchCamera?.release()
    }
}
