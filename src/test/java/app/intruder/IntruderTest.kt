/*
 * Runs the intruder-photo flow end to end. Wrong PIN entries on the lock screen trigger a
 * front-camera capture at the set wrong count, then Dart lists and deletes the saved pictures over
 * the LOCK channel. A later ACTION_USER_PRESENT broadcast posts a notice about the attempts. A
 * package labelled Bank is installed first, and its label appears in the saved file name and the
 * notice text. Cameras, the surface and notifications come from Robolectric shadows, and
 * FlutterHost.idle drains queued main-thread work after each step.
 */
package app.intruder

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Camera
import android.view.View
import com.google.gson.Gson
import net.obnolin.applocker.R
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.lock.view.SnapSurfaceView
import testing.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import testing.FlutterHost
import testing.FlutterHost.Companion.LOCK
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IntruderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshProcess()

    /**
     * Appends the digits one at a time, as key presses would, then idles so the work queued by the
     * input has run before the caller asserts.
     */
    private fun enterPin(view: PinPasscodeView, pin: String) {
        pin.forEach { view.input.append(it.toString()) }
        FlutterHost.idle()
    }

    @Test
    fun wrongTriesPhotographIntruderDartListsAndDeletesAndPhoneUnlockPostsNotice() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.bank"
            applicationInfo = ApplicationInfo().apply { packageName = "com.bank"; nonLocalizedLabel = "Bank" }
        })
        // Two cameras are registered with the front one at index 1, so a last opened id of 1 shows
        // that the front camera was chosen.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val host = FlutterHost()
        host.call(LOCK, "setPinPasscode", mapOf("passcode" to "1234"))
        // The capture is set to happen on the second wrong attempt.
        host.call(LOCK, "setUnlockWrongCount", mapOf("count" to 2))
        host.call(LOCK, "setPhotoCaptureEnabled", mapOf("isEnabled" to true))

        val lock = host.openLockScreen()
        val pin = lock.get().findViewById<PinPasscodeView>(R.id.pin_passcode_view)
        val snap = lock.get().findViewById<SnapSurfaceView>(R.id.snap_surface_view)
        enterPin(pin, "1111")
        // After one wrong PIN the capture surface stays GONE.
        assertEquals(View.GONE, snap.visibility)
        enterPin(pin, "2222")
        assertEquals(View.VISIBLE, snap.visibility)
        // Android creates the surface of the shown view; the front camera takes the picture.
        val holder = shadowOf(snap).fakeSurfaceHolder
        // Robolectric creates no surface by itself, so the test calls each registered callback;
        // toList iterates over a copy of the callbacks.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The capture completes asynchronously, so this polls in wall-clock time for up to 5
        // seconds, idling every 10 ms, until the surface is no longer visible.
        val end = System.nanoTime() + 5_000_000_000
        while (snap.visibility == View.VISIBLE && System.nanoTime() < end) { Thread.sleep(10); FlutterHost.idle() }
        assertEquals(View.INVISIBLE, snap.visibility)
        enterPin(pin, "3333")
        assertEquals("capture only at the set count", View.INVISIBLE, snap.visibility)
        lock.pause().stop().destroy()

        @Suppress("UNCHECKED_CAST")
        val pictures = host.call(LOCK, "getIntruderPictureList").value as List<String>
        assertTrue(pictures.single(), File(pictures.single()).run { exists() && name.startsWith("Bank_") })
        // Deletion takes the paths as a JSON array string, not as a list.
        host.call(LOCK, "deleteIntruderPictures", mapOf("imageList" to Gson().toJson(pictures)))
        assertEquals(emptyList<String>(), host.call(LOCK, "getIntruderPictureList").value)

        // The user-present broadcast turns the recorded attempts into a notice whose text holds
        // the count 2 and the app label.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        FlutterHost.idle()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.intruder_capture_message, 2, "Bank"),
            notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
