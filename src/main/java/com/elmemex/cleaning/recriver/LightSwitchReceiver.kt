package com.elmemex.cleaning.recriver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.widget.Toast

/**
 * The notification's flashlight button: each broadcast turns the torch of the camera the home
 * tiles use (not a front one) on or off.
 */
class LightSwitchReceiver : BroadcastReceiver() {
    companion object {
        /** Whether this receiver last turned the torch on. */
        var isOpen = false
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // As the home tiles pick it: front cameras are skipped, the last camera with a flash wins.
            val cameraId = manager.cameraIdList.lastOrNull {
                val c = manager.getCameraCharacteristics(it)
                c.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT &&
                    c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (cameraId == null) {
                Toast.makeText(context, "此设备没有闪光灯", Toast.LENGTH_SHORT).show()
                return
            }
            manager.setTorchMode(cameraId, !isOpen)
            isOpen = !isOpen
        } catch (e: Exception) {
            Toast.makeText(context, "闪光灯不可用", Toast.LENGTH_SHORT).show()
        }
    }
}
