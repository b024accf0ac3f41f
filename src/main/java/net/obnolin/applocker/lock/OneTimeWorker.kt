package net.obnolin.applocker.lock

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import locker.util.LockerHelper
import app.tracking.DebugLog.logDebug
import java.util.concurrent.TimeUnit

/**
 * Self-chaining worker: each run enqueues the next one 20 s later.
 */
class OneTimeWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    fun scheduleNext() {
        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(OneTimeWorker::class.java)
            .setInitialDelay(20, TimeUnit.SECONDS)
            .build()

        // Same unique name as LockerScheduler.scheduleWorkers. KEEP would drop this request, as
        // the running work still counts as pending; appending runs it after this one.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("LockerSchedulerOnetimeWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, oneTimeWorkRequest)
        logDebug("LockerScheduler OneTimeWorker scheduleNext")
    }

    override fun doWork(): Result {
        logDebug("LockerScheduler OneTimeWorker doWork")
        LockerHelper.runLockerTask(applicationContext)
        // The next run is queued after the task returns, not before.
        scheduleNext()
        return Result.success()
    }
}
