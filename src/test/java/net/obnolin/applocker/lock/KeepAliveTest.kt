/*
 * Checks that each keep-alive path restarts AppUsageService: the periodic and one-time workers,
 * the job, the locker alarm, the boot broadcast and the half-hour alarm. The half-hour alarm also
 * refreshes VIP from the purchase list. Every switch is turned on through remoteconfig system
 * properties before the app's onCreate runs again on a test WorkManager. The properties, the
 * purchase list and the WorkManager delegate are reset after the test.
 */
package net.obnolin.applocker.lock

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost
import testing.freshProcess

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app = RuntimeEnvironment.getApplication() as MainApp
    /**
     * The keep-alive switches, each set as the system property remoteconfig.<name>.
     */
    private val flags = listOf("locker_periodic_worker_enabled", "locker_onetime_worker_enabled",
        "locker_job_enabled", "locker_alarm_enabled", "alarm_halfhour_enabled")

    @Before
    fun fresh() = freshProcess()

    @After
    fun cleanUp() {
        flags.forEach { System.clearProperty("remoteconfig.$it") }
        BillingClient.purchases.clear()
        // Dropping the delegate detaches the test WorkManager set up during the test.
        WorkManagerImpl.setDelegate(null)
    }

    private fun startsTheService(what: String, mechanism: () -> Unit) {
        // Clearing first means the check sees only a start caused by mechanism.
        shadowOf(app).clearStartedServices()
        mechanism()
        FlutterHost.idle()
        assertEquals(what, AppUsageService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    /**
     * single fails unless exactly one alarm targets the receiver, so calling this also checks that
     * the alarm was re-armed.
     */
    private fun alarmFor(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun fire(receiver: Class<*>) {
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarmFor(receiver))
        FlutterHost.idle()
    }

    private fun vipBecomes(expected: Boolean) {
        val end = System.currentTimeMillis() + 3000
        // Polls every 10 ms for up to 3 s, since isVip may change after fire returns; the assert
        // then fails if it never reached the expected value.
        while (PrefHelper.getInstance(app).isVip != expected && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(expected, PrefHelper.getInstance(app).isVip)
    }

    @Test
    fun workersJobAlarmsAndBootRestartTheServiceAndAlarmRefreshesVip() {
        // The app starts again with every keep-alive switch on, its WorkManager run by the test driver.
        flags.forEach { System.setProperty("remoteconfig.$it", "true") }
        // Initialising the test WorkManager before onCreate has the app enqueue its work on it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.onCreate()
        val works = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val periodic = works.getWorkInfosForUniqueWork("LockerSchedulerPeriodicWorker").get().single()
        val oneTime = works.getWorkInfosForUniqueWork("LockerSchedulerOnetimeWorker").get().single()
        // onCreate also leaves a pending job with id 21372.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(21372))

        startsTheService("periodic worker") { driver.setPeriodDelayMet(periodic.id) }
        startsTheService("one-time worker") { driver.setInitialDelayMet(oneTime.id) }
        // The one-time worker queues its next run.
        val next = works.getWorkInfosForUniqueWork("LockerSchedulerOnetimeWorker").get()
        // The new entry has a different id from the one just run and waits as ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, next.single { it.id != oneTime.id }.state)
        startsTheService("job") {
            // Under the JobService contract, returning false tells the system the job has no work
            // still running.
            assertEquals(false, Robolectric.buildService(LockerSchedulerJobService::class.java).create().get().onStartJob(null))
        }
        startsTheService("locker alarm") { fire(LockerSchedulerAlarmReceiver::class.java) }
        alarmFor(LockerSchedulerAlarmReceiver::class.java) // re-armed
        startsTheService("boot") { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) }

        // The half-hour alarm restarts the service, re-arms, and makes VIP follow the purchases.
        BillingClient.purchases += Purchase(Purchase.PurchaseState.PURCHASED)
        startsTheService("half-hour alarm") { fire(AlarmReceiver::class.java) }
        vipBecomes(true)
        BillingClient.purchases.clear()
        // Fired again with the purchase list empty, the alarm sets VIP back to false.
        fire(AlarmReceiver::class.java)
        vipBecomes(false)
    }
}
