/*
 * Builds a "more" screen of tool shortcuts and info rows, and shows list-page ads through an
 * AdController that initView creates and onDestroy destroys. The weather row runs a chain: it sets
 * ForegroundObserver.hideAd, requires GPS through isOpenGPS, asks for fine location through
 * AndPermission, and only on grant calls jumpWeatherHome. jumpWeatherHome shows a loading
 * indicator that onStop dismisses once this activity leaves the screen. onRequestPermissionsResult
 * offers a second way into jumpWeatherHome, for request code 2.
 */
package com.elmemex.ui

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.Toast
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.ad.permission.PermissionSetting
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.ToastUtils
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.ui.activity.FeedBackActivity
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_other.*
import java.io.File

class OtherToolsActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.activity_other

  private var adController: AdController? = null
  private lateinit var loadVideoToast: Toast
  private val dir by lazy { File(externalCacheDir, "apk") }
  private var gdtProportion = 1
  private var ttProportion = 1
  override fun initView() {

    setTitleText(R.string.more)

    // gdt and tt are property initializers that run when the activity is constructed, so they
    // already exist here even though they are declared below this method.
    gdt.setActivity(this)
    tt.setActivity(this)
    rl_mine_update.setOnClickListener {
      ToastUtils.getInstance(this).showShortToast("当前已是最新版本")
    }
    rl_about_us.setOnClickListener {
      IntentUtils.toActivity(this, AboutUsActivity::class.java)
    }
    rl_mine_feedback.setOnClickListener {
      startActivity(Intent(this, FeedBackActivity::class.java))
    }

    ll_weather.setOnClickListener {
      //跳转到天气需隐藏开屏广告
      ForegroundObserver.hideAd = true
      // When GPS is off, isOpenGPS has already sent the user to location settings, so this tap
      // ends here and a second tap is needed after GPS is on.
      if (!isOpenGPS()) {
        return@setOnClickListener
      }
      AndPermission.with(this)
        .runtime()
        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
        .onDenied { permissions ->
          if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
            val permissionSetting = PermissionSetting(this)
            permissionSetting.showSetting(permissions)
          }
        }
        .onGranted { jumpWeatherHome() }
        .start()
    }

    ll_house.setOnClickListener {
      IntentUtils.toActivity("/house/main/HomeActivity")
    }

    adController =
      AdController.Builder(this, "list_page")
        .setContainer(ll_native_ad)
        .setBannerContainer(bannerAd)
        .create()
    // adController is nullable so that onDestroy skips destroy() when initView never created it.
    adController?.show()
  }

  private val gdt = GDT_AD()
  private val tt = TT_AD()

  private fun jumpWeatherHome() {
    showLoading()
    IntentUtils.toActivity("/weather/main/WeatherActivity")
  }

  override fun onStop() {
    super.onStop()
    // Clears the loading indicator shown by jumpWeatherHome once the next screen has covered this
    // one.
    dismissLoading()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 2) {
      // This path only runs for requests made with code 2, because AndPermission grants arrive
      // through onGranted.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        jumpWeatherHome()
      }
    }
  }

  fun isOpenGPS(): Boolean {
    // 依靠GPS_PROVIDER是否可用来判断GPS是否已经打开
    val service = getSystemService(Service.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider counts, so a device with network location alone still gets false.
    return if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      true
    } else {
      toast(this, R.string.openLocation)
      //前往系统打开页面
      startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101)
      false
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    adController?.destroy()
  }

  override fun isActionBar(): Boolean {
    return true
  }
}
