package com.elmemex.ui.tools

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import com.elmemex.base.util.toast
import com.elmemex.measure.R

/**
 * Shows the live picture of one camera (back, or front when [front]) in a TextureView, with the
 * plain android.hardware.Camera. The owner calls start() in onResume and stop() in onPause. A phone
 * without that camera, or a camera that does not open, gets a toast and an empty view.
 */
@Suppress("DEPRECATION")
class CameraPreview(
  private val activity: Activity,
  private val textureView: TextureView,
  private val front: Boolean
) : TextureView.SurfaceTextureListener {
  private var camera: Camera? = null
  private var started = false

  init {
    textureView.surfaceTextureListener = this
  }

  fun start() {
    started = true
    if (textureView.isAvailable) {
      textureView.surfaceTexture?.let { open(it) }
    }
  }

  fun stop() {
    started = false
    camera?.let {
      it.stopPreview()
      it.release()
    }
    camera = null
  }

  private fun open(surface: SurfaceTexture) {
    if (!started || camera != null) return
    val id = findCamera()
    if (id < 0) {
      toast(activity, R.string.tools_no_camera)
      return
    }
    var opened: Camera? = null
    try {
      opened = Camera.open(id)
      opened.setDisplayOrientation(displayOrientation(id))
      opened.setPreviewTexture(surface)
      opened.startPreview()
      camera = opened
    } catch (e: Exception) {
      opened?.release()
      toast(activity, R.string.tools_no_camera)
    }
  }

  /** The camera facing the wanted way, else any camera, else -1. */
  private fun findCamera(): Int {
    val count = Camera.getNumberOfCameras()
    val wanted = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
    val info = Camera.CameraInfo()
    for (i in 0 until count) {
      Camera.getCameraInfo(i, info)
      if (info.facing == wanted) return i
    }
    return if (count > 0) 0 else -1
  }

  private fun displayOrientation(id: Int): Int {
    val info = Camera.CameraInfo()
    Camera.getCameraInfo(id, info)
    val degrees = when (activity.windowManager.defaultDisplay.rotation) {
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
    return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      (360 - (info.orientation + degrees) % 360) % 360
    } else {
      (info.orientation - degrees + 360) % 360
    }
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    open(surface)
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
  }

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    camera?.let {
      it.stopPreview()
      it.release()
    }
    camera = null
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
  }
}
