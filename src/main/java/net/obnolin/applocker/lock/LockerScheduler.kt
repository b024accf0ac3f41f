/*
 * Sets up to four separate background routes to LockerHelper.runLockerTask, each behind its own
 * remote config flag: a 15-minute periodic worker, a self-renewing one-time worker, a periodic
 * JobScheduler job and a short repeating alarm. Separately, scheduleNextAlarm arms the hourly or
 * half-hourly broadcast that AlarmReceiver handles by calling it again, which forms a chain.
 * Scheduler and alarm errors are printed, not thrown.
 */
package net.obnolin.applocker.lock

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import app.tracking.DateFormatter
import app.tracking.DebugLog.logDebug
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

object LockerScheduler {
    fun scheduleWorkers(context: Context) {
        if (FirebaseRemoteConfigUtils.getBoolean("locker_periodic_worker_enabled")) {
            // With KEEP, calling this again leaves an already enqueued periodic request and its
            // timing untouched; 15 minutes is the shortest period WorkManager allows.
            val periodicWorkRequest = PeriodicWorkRequest.Builder(ScheduledWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("LockerSchedulerPeriodicWorker").build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("LockerSchedulerPeriodicWorker",
                ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest)
        }

        if (FirebaseRemoteConfigUtils.getBoolean("locker_onetime_worker_enabled")) {
            // KEEP stops a second one-time chain from starting while one is pending, and the
            // worker queues its own successor.
            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(OneTimeWorker::class.java)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("LockerSchedulerOnetimeWorker", ExistingWorkPolicy.KEEP, oneTimeWorkRequest)
        }

        if (FirebaseRemoteConfigUtils.getBoolean("locker_job_enabled")) {
            scheduleJob(context)
        }

        if (FirebaseRemoteConfigUtils.getBoolean("locker_alarm_enabled")) {
            LockerSchedulerAlarmReceiver.scheduleAlarm(context)
        }

        logDebug("LockerScheduler scheduleWorker")
    }

    fun scheduleJob(context: Context) {
        try {
            val componentName = ComponentName(context.packageName, LockerSchedulerJobService::class.java.name)
            // A fixed job id makes a repeat call replace the earlier job rather than add another.
            val builder = JobInfo.Builder(21372, componentName)
            builder.setPeriodic(15 * 60 * 1000L)

            // setPersisted fails without RECEIVE_BOOT_COMPLETED, so keeping the job across reboots
            // is only requested when that permission is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)
                == PackageManager.PERMISSION_GRANTED
            ) {
                builder.setPersisted(true)
            }

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
            jobScheduler?.schedule(builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleNextAlarm(context: Context) {
        val isHalfHour = FirebaseRemoteConfigUtils.isAlarmHalfhourEnabled()
        val calendar = Calendar.getInstance()

        // Half-hour mode targets the next half-hour mark plus 0–9 random minutes: 10:12 gives
        // 10:30–10:39, and 10:45 gives 11:00–11:09. Otherwise the target is the next hour plus 0–9
        // minutes, so 10:12 gives 11:00–11:09.
        if (isHalfHour) {
            val minute = calendar.get(Calendar.MINUTE)
            if (minute >= 30) {
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                calendar[Calendar.MINUTE] = Random().nextInt(10)
            } else {
                calendar[Calendar.MINUTE] = 30 + Random().nextInt(10)
            }
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 1)
            calendar[Calendar.MINUTE] = Random().nextInt(10)
        }

        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        logDebug("LogEvent set alarm: ${DateFormatter.formatTime(calendar.timeInMillis)}")

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "scheduleAlarm"

        val intentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The fixed request code with FLAG_UPDATE_CURRENT makes each call replace the alarm armed
        // before it instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(context, 500, intent, intentFlags)
        val triggerAtMillis = calendar.timeInMillis
        setExactAlarm(context, triggerAtMillis, pendingIntent, isHalfHour)
    }

    fun setExactAlarm(context: Context, triggerAtMillis: Long, pendingIntent: PendingIntent, isHalfHour: Boolean) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.run {
            try {
                // Above Android 13, or in half-hour mode, an inexact while-idle alarm is used,
                // which may fire late but needs no exact-alarm permission.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU || isHalfHour) {
                    AlarmManagerCompat.setAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                } else {
                    AlarmManagerCompat.setExactAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
