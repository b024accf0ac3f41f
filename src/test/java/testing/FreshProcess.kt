package testing

import app.intruder.BillingManager
import app.intruder.PictureManager
import app.usage.TopAppManager
import net.obnolin.applocker.plugin.LockPlugin
import net.obnolin.applocker.service.EventBus
import net.obnolin.applocker.touch.AlarmPlayer
import net.obnolin.applocker.touch.TouchService
import net.obnolin.applocker.utils.PrefHelper

/**
 * A new process for the next test: the app's singletons, which would outlive Robolectric's
 * Application, start empty as they do on a phone.
 */
fun freshProcess() = listOf(
    TopAppManager::class.java, PrefHelper::class.java, PictureManager::class.java, LockPlugin::class.java,
    EventBus::class.java, AlarmPlayer::class.java, TouchService::class.java, BillingManager::class.java,
).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
