/*
 * Shows a grid of measuring tools, and each button opens its tool screen. Some buttons first pass
 * a VIP check that sends non-VIP users to PayActivity. Some go through askPermission, which runs
 * the launch lambda only after the runtime permission is granted. The flash button instead toggles
 * the torch in place: openFlashLight flips the shared isOpen flag. From API 23 it calls
 * CameraManager.setTorchMode; below that it holds a Camera in torchCamera until the torch goes off
 * or the activity is destroyed. Back presses show ExitDialog.
 */
package com.elmemex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.elmemex.ad.permission.DefaultRationale
import com.elmemex.ad.permission.PermissionSetting
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.GetDataUtils
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.activity.RangingActivity
import com.elmemex.ui.activity.RulerActivity
import com.elmemex.widget.ExitDialog
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_ruler_home.*

class RulerHomeActivity : BaseActivity() {
  override fun getLayoutId(): Int = R.layout.activity_ruler_home

  override fun isActionBar(): Boolean {
    return true
  }


  override fun initView() {
    // The back arrow is hidden because back presses go to ExitDialog, and the menu icon opens
    // OtherToolsActivity.
    setShowBackImg(false)
    setTitleText("测量工具")
    setActionBarRightIcon(R.drawable.menu) {
      IntentUtils.toActivity(this, OtherToolsActivity::class.java)
    }

    // Ruler and ranging are VIP tools, checked as on the tab home: others go to the pay page.
    rulerBtn.setOnClickListener {
      if (!GetDataUtils.isVip(false)) IntentUtils.toActivity(this, PayActivity::class.java)
      else IntentUtils.toActivity(this, RulerActivity::class.java)
    }
    cycleRulerBtn.setOnClickListener {
      askPermission(Manifest.permission.CAMERA) {
        IntentUtils.toActivity(this, CycleRulerActivity::class.java)
      }
    }
    flashBtn.setOnClickListener {
      openFlashLight()
    }
    dbBtn.setOnClickListener {
      askPermission(Manifest.permission.RECORD_AUDIO) {
        IntentUtils.toActivity(this, SoundActivity::class.java)
      }
    }
    compassBtn.setOnClickListener {
      askPermission(Manifest.permission.ACCESS_FINE_LOCATION) {
        IntentUtils.toActivity(this, CompassActivity::class.java)
      }
    }
    gradienterBtn.setOnClickListener {
      IntentUtils.toActivity(this, HorizontalActivity::class.java)
    }
    distanceBtn.setOnClickListener {
      // Non-VIP users never see the camera prompt, while VIP users must still grant CAMERA before
      // RangingActivity opens.
      if (!GetDataUtils.isVip(false)) IntentUtils.toActivity(this, PayActivity::class.java)
      else askPermission(Manifest.permission.CAMERA) {
        IntentUtils.toActivity(this, RangingActivity::class.java)
      }
    }
    markBtn.setOnClickListener {
      askPermission(Manifest.permission.CAMERA) {
        IntentUtils.toActivity(this, HandleActivity::class.java)
      }
    }

  }

  // Only openFlashLight flips this flag, so it records the torch state this screen last set, not
  // what the hardware reports.
  var isOpen = false
  // Below API 23 the torch stays lit only while the camera is held
  private var torchCamera: Camera? = null
  private val REQUEST_PERMISSION_CODE = 303
  internal fun askPermission(
    permission: String,
    method: () -> Unit
  ) {
    // The flag is set before every request, whether the permission ends up granted or denied.
    ForegroundObserver.hideAd = true
    AndPermission.with(this)
      .runtime()
      .permission(permission)
      .onGranted {
        method()
      }
      .onDenied {
        // An ordinary denial does nothing; only a permanent one opens the settings prompt for this
        // single permission.
        if (AndPermission.hasAlwaysDeniedPermission(this, permission)) {
          PermissionSetting(this).showSetting(listOf(permission))
        }
      }
      .rationale(DefaultRationale()).start()
  }

  private fun openFlashLight() {
    // Devices that report no camera flash stop here with a toast, before any camera is touched.
    val isSuport = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    if (!isSuport) {
      toast(this, "当前手机不支持闪光灯")
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // Stays "0" when no camera passes the checks below; when several pass, the last matching id
      // in cameraIdList wins.
      var cameraId = "0"
      // 在API中，将相机分为“前置”和“后置”。 知道是否拥有闪光灯。
      // 循环相机以查找哪个照相机有闪光灯。
      for (id in manager.cameraIdList) {
        val cameraCharacteristics = manager.getCameraCharacteristics(id)
        // 我们只需要知道带有闪光灯的CAMERA_BACK上是否有。
        val cOrientation = cameraCharacteristics[CameraCharacteristics.LENS_FACING]
        // A camera that reports no lens facing is not skipped and is still checked for a flash.
        if (cOrientation != null && cOrientation == CameraCharacteristics.LENS_FACING_FRONT) { // 继续寻找...只需要知道CAMERA_BACK上是否有闪光灯。
          continue
        }
        val flashAvailable = cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE]
        // A null FLASH_INFO_AVAILABLE is treated as no flash.
        if (flashAvailable != null && flashAvailable.equals(true)) {
          cameraId = id
        }
      }
      // Example: a first tap with isOpen false turns the torch on and sets isOpen true, and the
      // next tap turns it off and sets it false.
      if (!isOpen) {
        manager.setTorchMode(cameraId, true)
        isOpen = true
      } else {
        manager.setTorchMode(cameraId, false)
        isOpen = false
      }
    } else { //旧版本api
      // The default camera is kept open while the torch is on and released when it goes off.
      val camera = torchCamera ?: Camera.open()
      // The flash mode takes effect only when the changed parameters are written back through
      // camera.parameters below.
      val parameter = camera.parameters
      // 手机有闪光灯
      if (!isOpen) {
        parameter.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        isOpen = true
      } else {
        parameter.flashMode = Camera.Parameters.FLASH_MODE_OFF
        isOpen = false
      }
      camera.parameters = parameter
      if (isOpen) {
        torchCamera = camera
      } else {
        // Turning off releases the camera and clears torchCamera, so the next tap opens a fresh
        // Camera.
        camera.stopPreview()
        camera.release()
        torchCamera = null
      }
    }
  }


  override fun onResume() {
    super.onResume()
    MobclickAgent.onResume(this)
  }

  override fun onPause() {
    super.onPause()
    MobclickAgent.onPause(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releases a camera still held for a lit torch; torchCamera is null when the torch is off or
    // on API 23 and above.
    torchCamera?.release()
  }

  override fun onBackPressed() {
    // Back presses do not call super, so ExitDialog replaces the default finish.
    ExitDialog(this).show()
  }
}
