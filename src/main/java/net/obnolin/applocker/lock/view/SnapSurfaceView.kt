/*
 * Takes one front-camera photo each time its surface is created and reports the saved path, or a
 * failure, to the listener. The surface callbacks drive it: creation opens the camera, starts the
 * preview and shoots; destruction releases the camera. The app name and listener must be set
 * before the surface appears to apply to that shot.
 */
package net.obnolin.applocker.lock.view

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.intruder.PictureManager

/**
 * The intruder selfie. Its surface appears when a lock screen makes it VISIBLE: then the front
 * camera previews on it, takes one picture, and PictureManager saves it under the intruded app's
 * name.
 */
@Suppress("DEPRECATION")
class SnapSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), SurfaceHolder.Callback {

    interface OnPhotoTakenListener {
        fun onSuccess(path: String)
        fun onFailure()
    }

    /**
     * Non-null from Camera.open until releaseCamera, which clears it.
     */
    private var camera: Camera? = null
    private var appName: String? = null
    private var listener: OnPhotoTakenListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        holder.addCallback(this)
    }

    fun setIntrudeAppName(name: String) {
        appName = name
    }

    fun setOnPhotoTakenListener(listener: OnPhotoTakenListener) {
        this.listener = listener
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Runs on every surface creation, so showing the view again takes another picture.
        takePicture(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    private fun takePicture(holder: SurfaceHolder) {
        val cameraId = frontCameraId()
        // With no front camera, failure is reported at once on the calling thread. Nothing is
        // posted.
        if (cameraId < 0) {
            listener?.onFailure()
            return
        }
        try {
            // Camera.open throws when the camera is busy or not allowed. The catch releases and
            // reports failure.
            val opened = Camera.open(cameraId)
            camera = opened
            opened.setPreviewDisplay(holder)
            opened.startPreview()
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            opened.takePicture(null, null) { data, _ ->
                releaseCamera()
                PictureManager.getInstance(context).saveSelfie(data, cameraId, appName) { path ->
                    // Saved on PictureManager's thread; the screens change views, so report on main.
                    mainHandler.post { if (path != null) listener?.onSuccess(path) else listener?.onFailure() }
                }
            }
        } catch (e: Exception) {
            releaseCamera()
            listener?.onFailure()
        }
    }

    private fun frontCameraId(): Int {
        val info = Camera.CameraInfo()
        // Returns the first front-facing id in index order.
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return id
        }
        return -1
    }

    /**
     * Can be called more than once: after the first call camera is null and later calls do
     * nothing.
     */
    fun releaseCamera() {
        camera?.let {
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
