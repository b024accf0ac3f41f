/*
 * Runs the locker task when JobScheduler starts the job that LockerScheduler.scheduleJob
 * registers.
 */
package net.obnolin.applocker.lock

import android.app.job.JobParameters
import android.app.job.JobService
import androidx.work.Configuration
import locker.util.LockerHelper
import app.tracking.DebugLog.logDebug

class LockerSchedulerJobService : JobService() {
    init {
        Configuration.Builder().setJobSchedulerJobIdRange(0, 1000)
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        logDebug("LockerSchedulerJobService: onStartJob")
        LockerHelper.runLockerTask(this)
        // Returning false marks the job finished as soon as the call returns, and onStopJob's
        // false asks for no reschedule.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        logDebug("LockerSchedulerJobService: onStopJob")
        return false
    }
}
