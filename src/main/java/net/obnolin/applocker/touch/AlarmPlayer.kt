package net.obnolin.applocker.touch

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import net.obnolin.applocker.R
import net.obnolin.applocker.utils.PrefHelper

/**
 * 铃声播放器
 */
class AlarmPlayer private constructor(private val context: Context) {
    private var player: MediaPlayer? = null
    private val soundIds = listOf(R.raw.alarm_1, R.raw.alarm_2, R.raw.alarm_3)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Audio mode and speakerphone from before play changed them; null means there is nothing to
     * restore.
     */
    private var savedAudio: Pair<Int, Boolean>? = null

    /**
     * 根据用户偏好播放声音
     */
    fun play() {
        // Releases any previous player so only one sound plays at a time.
        stop()
        try {
            val index = PrefHelper.getInstance(context).selectedSoundIndex
            // The index must be 0..2. Anything else throws and is caught below. If create fails,
            // the ?. calls are skipped.
            player = MediaPlayer.create(context, soundIds[index])
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            savedAudio = Pair(audio.mode, audio.isSpeakerphoneOn)
            // Communication mode with the speakerphone on routes the sound to the loudspeaker even
            // with a headset plugged in.
            audio.mode = AudioManager.MODE_IN_COMMUNICATION

            // 打开扬声器，关闭有线耳机
            audio.isSpeakerphoneOn = true
            audio.isWiredHeadsetOn = false
            // 播放
            player?.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
            player?.isLooping = true
            player?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        // Also drops a pending preview stop, so it cannot cut short the next sound.
        handler.removeCallbacksAndMessages(null)
        if (player != null && player!!.isPlaying) {
            player?.stop()
        }
        player?.release()
        player = null
        savedAudio?.let { (mode, speakerphoneOn) ->
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.mode = mode
            audio.isSpeakerphoneOn = speakerphoneOn
            savedAudio = null
        }
    }

    /**
     * 预览试听，播放指定索引的声音，3秒钟后自动停止
     */
    fun playSound(index: Int) {
        stop()
        // No try here, so an index outside 0..2 throws to the caller.
        player = MediaPlayer.create(context, soundIds[index])
        player?.setOnCompletionListener {
            stop()
        }
        player?.start()
        // Ends the preview after 3000 ms even if the sound is still playing.
        handler.postDelayed({
            stop()
        }, 3000)
    }

    /**
     * 单例
     */
    companion object AlarmPlayerHolder {
        // 静态变量，用于存储单例实例
        private var instance: AlarmPlayer? = null

        /**
         * 获取单例实例的方法
         */
        fun getInstance(context: Context): AlarmPlayer {
            // Only the first caller's application context is kept. Later calls reuse the same
            // instance whatever context they pass.
            return instance ?: synchronized(this) {
                instance ?: AlarmPlayer(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
