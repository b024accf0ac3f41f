/*
 * Runs a foreground service that watches the accelerometer and, when the device is moved hard
 * enough, raises an alarm until the service is shut down. onCreate and onStartCommand register the
 * sensor and show the ongoing notification. onSensorChanged compares readings and calls
 * startAlarm, which saves and maximizes the music volume, stops sensor updates, loops a sound
 * through AlarmPlayer, vibrates, and watches system settings so the volume is pushed back to
 * maximum. shutdown undoes each of these steps and returns the shared state to IDLE. The companion
 * holds the live instance and the state, so other code can query or stop the service without
 * binding to it.
 */
package net.obnolin.applocker.touch

import android.app.ActivityManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.InvalidForegroundServiceTypeException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import kotlin.math.abs
import app.nativebridge.NativePlugin
import net.obnolin.applocker.R
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.PrefHelper
import touchstate.TouchState
import app.tracking.EventTracker
import app.tracking.VibrationHelper

/**
 * 防触碰功能服务
 */
class TouchService : Service(), SensorEventListener {

    /**
     * 静态方法
     */
    companion object ServiceController {
        // 服务实例引用（用于外部关闭）
        var instance: TouchService? = null
            /**
             * Set in onCreate and cleared in onDestroy, so it is non-null only while a service
             * object exists.
             */
            private set
        /**
         * Moves from IDLE to LISTENING in onCreate, to ALARMING in startAlarm, and back to IDLE in
         * shutdown. VolumeObserver and onStartCommand decide what to do by reading it.
         */
        var state = TouchState.IDLE
            private set

        // 检查 TouchService 是否正在运行
        fun isServiceRunning(context: Context): Boolean {
            // Matches by class name. On API 26+ getRunningServices reports only this app's own
            // services.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (info in activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (TouchService::class.java.name == info.service.className) {
                    return true
                }
            }
            return false
        }


        fun startTouchService(context: Context) {
            val intent = Intent(context, TouchService::class.java)
            // ForegroundServiceStartNotAllowedException exists only from API 31, so older versions
            // start the service without the catch that names that class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                context.startForegroundService(intent)
                return
            }
            try {
                context.startForegroundService(intent)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                // 不允许启动前台服务时忽略
            }
        }

        fun stopTouchService(context: Context) {
            // onDestroy runs shutdown again after stopService, so every step of shutdown has to
            // cope with running twice.
            instance?.shutdown() // 直接关闭
            context.stopService(Intent(context, TouchService::class.java))
        }
    }

    /**
     * -1 marks that no reading has been taken yet. The first event then gets a diffTime of about
     * the whole clock value, so its speed is near zero and it only records the baseline axes.
     */
    private var lastSensorTime: Long = -1
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var vibrator: Vibrator? = null
    /**
     * Music-stream volume from before the alarm. null means there is nothing to restore.
     */
    private var savedVolume: Int? = null
    private val volumeObserver = VolumeObserver(Handler(Looper.getMainLooper()))

    override fun onBind(intent: Intent): IBinder? = null

    inner class VolumeObserver(handler: Handler) : ContentObserver(handler) {
        override fun deliverSelfNotifications(): Boolean = false
        /**
         * Settings.System changes include volume changes. While ALARMING, each of them raises the
         * music volume back to its maximum, so lowering it during the alarm does not last.
         */
        override fun onChange(selfChange: Boolean) {
            if (state == TouchState.ALARMING) {
                maximizeVolume()
            }
        }
    }

    override fun onCreate() {
        instance = this
        state = TouchState.LISTENING
        registerSensor()
    }

    override fun onDestroy() {
        shutdown()
        instance = null
    }

    fun saveVolume() {
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun maximizeVolume() {
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores at most once: savedVolume is cleared, so the second shutdown from onDestroy leaves
     * the volume alone.
     */
    fun restoreVolume() {
        savedVolume?.let {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
            savedVolume = null
        }
    }

    fun isAlarming(): Boolean = state == TouchState.ALARMING

    fun initVibrator() {
        vibrator = VibrationHelper.vibrate(this)
    }

    /**
     * Cancels the vibration held by the returned Vibrator and forgets it, so a repeated call does
     * nothing.
     */
    fun stopVibrator() {
        vibrator?.cancel()
        vibrator = null
    }

    fun registerSensor() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * unregisterListener with only the listener removes it from every sensor, so the two calls
     * inside shutdown do not conflict.
     */
    fun unregisterSensor() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.unregisterListener(this)
    }

    /**
     * The sensor is unregistered before the sound starts, so further motion cannot call startAlarm
     * again while the alarm is running.
     */
    fun startAlarm() {
        EventTracker.logEventAppContext("alarm_alarming")
        state = TouchState.ALARMING
        // 音量
        saveVolume()
        maximizeVolume()
        // 感应器
        unregisterSensor()
        // 声音
        AlarmPlayer.getInstance(this).play()
        // 震动
        initVibrator()

        // notifyForDescendants is true, so a change under any Settings.System entry reaches
        // VolumeObserver. shutdown unregisters it.
        applicationContext.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showForegroundNotification()
        // onCreate already sets LISTENING, so state is IDLE here only after shutdown ran on a
        // service that is still alive. In that case the sensor is re-armed; while LISTENING or
        // ALARMING it is left as is.
        if (state == TouchState.IDLE) {
            registerSensor()
        }
        return START_STICKY
    }

    /**
     * Runs on every start command. Creating a channel whose id already exists does not add a
     * second channel, and the fixed id 300 replaces the same notification.
     */
    fun showForegroundNotification(){
        // 创建通知渠道
        val CHANNEL_ID = "TouchServiceChannel"
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Don't touch Service Channel",
            NotificationManager.IMPORTANCE_HIGH
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val switchIsCalculator = PrefHelper.getInstance(this).isCalculatorIcon

        // 启动 Activity 的 intent
        val intent = Intent().apply {
            // Tapping the notification opens the component that NativePlugin returns, with the
            // extra notification_action set to toHome.
            setComponent(NativePlugin.getLaunchComponent(this@TouchService))

            putExtra("notification_action", "toHome")
        }


        // 创建 PendingIntent，使用 FLAG_IMMUTABLE（Android 12+ 要求）
        val pendingIntent = PendingIntent.getActivity(
            this, 300, intent, if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val views = RemoteViews(this.packageName, R.layout.notification_touch)

        // 构建前台服务通知
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (switchIsCalculator) R.drawable.ic_notification_calculator else R.drawable.ic_notification)
            .setCustomContentView(views)
            .setContentIntent(pendingIntent)
            .setSilent(true)
            .setOngoing(true)
            .build()

        // 根据系统版本采用不同的前台服务启动策略
        when {
            // Android 14+ (API 34+) : 需要在 startForeground 时指定服务类型
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                // 使用 FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                try {
                    // On API 34 and later, each of the three failures is swallowed, and the
                    // service goes on running without a foreground notification.
                    startForeground(
                        300,
                        notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } catch (e: IllegalArgumentException) {
                    // 服务类型不支持时忽略
                } catch (e: InvalidForegroundServiceTypeException) {
                    // 服务类型无效时忽略
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    // 前台服务启动受限时忽略
                }
            }
            // Android 12-13 (API 31-33) : 直接启动前台服务
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                try {
                    startForeground(300, notification)
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    // 前台服务启动受限时忽略
                }
            }
            // Android 8-11 (API 26-30) : 标准前台服务启动
            else -> {
                startForeground(300, notification)
            }
        }
    }

    // 关闭服务的公共方法
    fun shutdown() {
        // 停止传感器监听
        unregisterSensor()
        
        // 停止报警音乐
        AlarmPlayer.getInstance(this).stop()
        
        // 停止震动
        stopVibrator()
        
        // 恢复音量
        restoreVolume()
        applicationContext.contentResolver.unregisterContentObserver(volumeObserver)
        
        // 清除状态
        unregisterSensor()
        state = TouchState.IDLE
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // 检测加速手机
        val nowTime = System.currentTimeMillis()
        // Readings less than 200 ms after the last accepted one are dropped, and lastX, lastY and
        // lastZ keep the values from that accepted reading.
        if ((nowTime - lastSensorTime) > 200) {
            val diffTime = nowTime - lastSensorTime
            lastSensorTime = nowTime
            val x = sensorEvent.values[0]
            val y = sensorEvent.values[1]
            val z = sensorEvent.values[2]
            // Change in the summed axes per elapsed millisecond, scaled by 10000. Example: a sum
            // moving from 9.8 to 12.8 in 250 ms gives 3 / 250 * 10000 = 120, which is above 100,
            // so the alarm starts. A change of 2 in 250 ms gives 80 and does not. Equal and
            // opposite changes on two axes cancel out.
            val speed = (x + y + z - lastX - lastY - lastZ) / diffTime * 10000
            if (abs(speed) > 100) {
                startAlarm()
            }
            lastX = x
            lastY = y
            lastZ = z
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // 不需要处理
    }
}
