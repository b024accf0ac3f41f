/*
 * Runs the locker task each time the periodic work from LockerScheduler.scheduleWorkers fires, and
 * reports success once the task returns, so WorkManager does not retry it.
 */
package net.obnolin.applocker.lock

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import locker.util.LockerHelper
import app.tracking.DebugLog.logDebug

class ScheduledWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        logDebug("LockerScheduler ScheduledWorker doWork")
        LockerHelper.runLockerTask(applicationContext)
        return Result.success()
    }
}
