package net.obnolin.applocker.service.binder

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound by AppUsageService through LockerServiceBinder, so the usage service has a partner
 * connection it is told about when it breaks.
 */
class PartnerService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent): IBinder = binder
}
