/*
 * Tests the motion alarm: picking a sound plays a 3-second preview, and startMonitorMove waits out
 * its delay before starting TouchService. In that service, an accelerometer jump sounds the alarm
 * at full music volume, and stopMonitorMove restores the audio state. setUp records each
 * MediaPlayer's shadow in creation order, so a test can pick out the preview and alarm players.
 * Time on the main looper is advanced with idleFor.
 */
package net.obnolin.applocker.touch

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import net.obnolin.applocker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import testing.FlutterHost
import testing.freshProcess
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MotionAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so the list starts empty every time.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        freshProcess()
        // Every source reports 60 s with no preparation delay, so no player ends by itself during
        // these checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Drains Robolectric's queue of started services. Calling it discards earlier starts, so a
     * later call sees only new ones.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()

    private fun isMonitoring(host: FlutterHost) = host.call(FlutterHost.LOCK, "isMoveMonitoring").value
    private fun isAlarming(host: FlutterHost) = host.call(FlutterHost.LOCK, "isMoveAlarming").value

    @Test
    fun alarmStartsAfterDelaySoundsOnMotionWithChosenSoundAndStops() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accel)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets a known volume of 3 so the restore after stop can be checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val host = FlutterHost()

        // Sound choice: stored, previewed for 3 seconds.
        host.call(FlutterHost.LOCK, "setSelectedSoundIndex", mapOf("index" to 2))
        assertEquals(2, host.call(FlutterHost.LOCK, "getSelectedSoundIndex").value)
        // single() checks that choosing a sound creates exactly one player, the preview.
        val preview = players.single()
        // The expected mapping is that index 2 plays R.raw.alarm_3.
        assertEquals(R.raw.alarm_3, preview.sourceResId)
        assertTrue(preview.isReallyPlaying)
        idleFor(3)
        assertFalse(preview.isReallyPlaying)

        // Empties the queue before monitoring starts.
        startedServices()
        host.call(FlutterHost.LOCK, "startMonitorMove", mapOf("delaySeconds" to 5))
        // After 4 of the 5 delay seconds, neither the monitor nor the service has started. One
        // more second starts both.
        idleFor(4)
        assertEquals(false, isMonitoring(host))
        assertFalse(startedServices().contains(TouchService::class.java.name))
        idleFor(1)
        assertEquals(true, isMonitoring(host))
        assertTrue(startedServices().contains(TouchService::class.java.name))

        // Android starts the service; a sharp move sounds the alarm.
        Robolectric.buildService(TouchService::class.java).create().startCommand(0, 1)
        assertEquals(false, isAlarming(host))
        // A resting reading (gravity on z) comes first. After a real pause, a reading 20 off on y
        // must set the alarm sounding.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 0f, 9.8f)).build())
        Thread.sleep(250)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 20f, 9.8f)).build())
        assertEquals(true, isAlarming(host))
        // The alarm player is the last one created and plays the chosen sound.
        val alarm = players.last()
        assertEquals(R.raw.alarm_3, alarm.sourceResId)
        assertTrue(alarm.isReallyPlaying)
        // While sounding, the music stream is at its maximum and the audio mode is
        // in-communication.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // Stopping must undo everything: the player stops, the volume returns to 3, the mode
        // returns to normal, the speakerphone is off and no observer remains on Settings.System.
        host.call(FlutterHost.LOCK, "stopMonitorMove")
        assertEquals(false, isAlarming(host))
        assertEquals(false, isMonitoring(host))
        assertFalse(alarm.isReallyPlaying)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        assertTrue(shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isEmpty())
    }

    @Test
    fun previewThatEndsByItselfIsReleased() {
        // With a 1-second source, the preview finishes within idleFor(1) and must then reach the
        // END (released) state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        FlutterHost().call(FlutterHost.LOCK, "setSelectedSoundIndex", mapOf("index" to 0))
        idleFor(1)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun stopWithinTheDelayKeepsTheMonitorOff() {
        val host = FlutterHost()
        // No delaySeconds is given. Stopping after 9 seconds must keep the monitor and
        // TouchService off for 10 more seconds.
        host.call(FlutterHost.LOCK, "startMonitorMove")
        idleFor(9)
        host.call(FlutterHost.LOCK, "stopMonitorMove")
        startedServices()
        idleFor(10)
        assertEquals(false, isMonitoring(host))
        assertFalse(startedServices().contains(TouchService::class.java.name))
    }
}
