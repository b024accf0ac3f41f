/*
 * Saves intruder selfies as JPEG files in the app's private intruderSelfies directory, then lists
 * or deletes them, and also builds file names for a separate vault directory. saveSelfie hands the
 * raw camera bytes to one background HandlerThread. That thread decodes the image, mirrors it,
 * rotates it by getCameraRotation, re-encodes and writes it, then passes the path or null to the
 * callback on that same thread. listSelfies returns the stored paths newest first through
 * FileNameComparator, which reads the timestamp that saveSelfie appends to each name.
 */
package app.intruder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.text.format.DateFormat
import android.view.Surface
import android.view.WindowManager
import androidx.annotation.WorkerThread
import app.tracking.DebugLog.logDebug
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale

class PictureManager private constructor(
    private val context: Context,
) {

    /**
     * Saves run one at a time on this thread's looper, so bitmap work stays off the caller's
     * thread.
     */
    private val handler: Handler = HandlerThread("PictureManager").apply {
        start()
    }.let {
        Handler(it.looper)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PictureManager? = null

        @Synchronized
        fun getInstance(context: Context): PictureManager {
            if (instance == null) {
                instance = PictureManager(context)
            }
            return instance!!
        }
    }

    /**
     * Only the vault directory is created here, not the returned file, so the caller must write
     * it. Two calls within the same second return the same path.
     */
    fun createVaultFile(): File {
        var file = File(context.filesDir.absolutePath + "/vault")
        if (!file.exists()) {
            file.mkdir()
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date())
        val name = "IMG_${timeStamp}.jpg"
        file = File(file, name)
        return file
    }

    @WorkerThread
    fun deleteSelfiesNotIn(imageList: List<String>): List<String> {
        val deletedFiles = mutableListOf<String>()
        val appFilesDir = File(context.filesDir.absolutePath + "/intruderSelfies")
        if (!appFilesDir.exists()) return deletedFiles
        // Deletes the files whose absolute path appears in imageList. The result lists only the
        // paths whose delete succeeded and is empty when the directory does not exist.
        val filesToDelete = appFilesDir.listFiles()?.filter { imageList.contains(it.absolutePath) }
        filesToDelete?.forEach {
            if (it.delete()) deletedFiles.add(it.absolutePath)
        }
        return deletedFiles
    }


    @Suppress("DEPRECATION")
    fun getCameraRotation(cameraId: Int): Int {

        val info = Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var rotation = 0
        when (wm.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> rotation = 0
            Surface.ROTATION_90 -> rotation = 90
            Surface.ROTATION_180 -> rotation = 180
            Surface.ROTATION_270 -> rotation = 270
        }

        val result: Int;
        // Front camera with sensor orientation 270 and the display at 0: (270+0)%360 = 270, then
        // (360-270)%360 = 90. Back camera with orientation 90 and the display at 90:
        // (90-90+360)%360 = 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            (info.orientation - rotation + 360) % 360;
        }
    }

    fun listSelfies(): List<String> {
        val list = sortedSetOf<String>()
        val appFilesDir = File(context.filesDir.absolutePath + "/intruderSelfies")
        if (appFilesDir.exists()) appFilesDir.listFiles()?.forEach {
            list.add(it.absolutePath)
        }
        // The sorted set drops duplicate paths and orders them alphabetically, then the comparator
        // reorders them newest first. Entries with equal timestamps keep their alphabetical order
        // because sortedWith is stable.
        return list.sortedWith(FileNameComparator())
    }

    fun saveSelfie(data: ByteArray, cameraId: Int, name: String?, onSaved: (String?) -> Unit) {
        handler.post {
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: kotlin.run {
                onSaved(null)
                return@post
            }
            val mtx = Matrix().apply {
                // The flip comes before the rotation, so the saved image is mirrored relative to
                // the camera frame.
                preScale(-1F, 1F)
                postRotate(getCameraRotation(cameraId).toFloat())
            }
            val rotatedBitmap: Bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                mtx, true
            )

            bitmap.recycle()
            val byteArrayOutputStream = ByteArrayOutputStream()
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()


            val appFilesDir = File(context.filesDir.absolutePath + "/intruderSelfies")
            if (!appFilesDir.exists()) {
                appFilesDir.mkdir()
            }

            // The timestamp has minute resolution, so a second save with the same name in the same
            // minute reuses this file and overwrites its bytes. A null name gives the prefix
            // null_.
            val imgName = name + "_" + DateFormat.format(
                "yyyy-MM-dd-HH-mm",
                Calendar.getInstance()
            ) + ".jpg"

            val file = File(appFilesDir, imgName)
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        logDebug("Failed to create file to save intruder selfie")
                        onSaved(null)
                        return@post
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    onSaved(null)
                    return@post
                }
            }
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                fos.write(byteArray)
            } catch (e: IOException) {
                e.printStackTrace()
                onSaved(null)
                return@post
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            // Reached only when the write threw no IOException, and it runs on the background
            // thread.
            onSaved(file.absolutePath)
        }
    }


    class FileNameComparator : Comparator<String> {
        override fun compare(a: String?, b: String?): Int {
            val name1 = a!!.substringAfterLast("/")
                .substringAfterLast("_")
                .substringBeforeLast(".")
            val name2 = b!!.substringAfterLast("/")
                .substringAfterLast("_")
                .substringBeforeLast(".")

            // Compares the text between the last underscore and the last dot in reverse order, so
            // the later zero-padded stamp sorts first. Both arguments must be non-null, or !!
            // throws.
            return name2.compareTo(name1)
        }
    }

}
