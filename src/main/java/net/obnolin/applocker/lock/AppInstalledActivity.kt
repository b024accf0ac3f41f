/*
 * Shows a prompt for the package named by the "package_name" extra, with that app's label and icon
 * and buttons that act on it. Without a package name the screen closes at once. Locking adds the
 * package to PrefHelper's locked list, and "don't remind" turns off the new-install reminder. Both
 * then close the prompt, as the close button does. The in-app lock button instead forwards the
 * package to the launch component and leaves the prompt open.
 */
package net.obnolin.applocker.lock

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.nativebridge.NativePlugin
import databinding.ActivityAppInstalledBinding
import net.obnolin.applocker.R
import net.obnolin.applocker.utils.PrefHelper

class AppInstalledActivity : AppCompatActivity() {
    lateinit var binding: ActivityAppInstalledBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAppInstalledBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val pkg = intent.getStringExtra("package_name") ?: ""
        if (pkg.isEmpty()) {
            close()
            return
        }

        showAppInfo(pkg)
    }

    private fun close() {
        finish()
    }

    /**
     * Returns null when the package isn't installed or has no application info, which leaves the
     * name view empty.
     */
    fun getAppLabel(pkg: String): String? {
        return try {
            val info = packageManager.getPackageInfo(pkg, 0).applicationInfo
            info?.loadLabel(packageManager)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun showAppInfo(pkg: String) {
        binding.appName.text = getAppLabel(pkg)

        val bitmap = NativePlugin.getAppIconBitmap(this, pkg)
        binding.appIcon.setImageBitmap(bitmap)

        binding.lockInAppButton.setOnClickListener { view ->
            sendLockAppAction(pkg, view)
        }
        binding.dontRemindLayout.setOnClickListener {
            disableLock(it)
        }
        binding.closeButton.setOnClickListener {
            dismiss(it)
        }
        binding.lockButton.setOnClickListener {
            lockPackage(pkg, it)
        }
    }

    /**
     * Hands the lock request to the component from NativePlugin.getLaunchComponent through the
     * "notification_action"/"notification_param" extras, and leaves this prompt open.
     */
    private fun sendLockAppAction(pkg: String, view: View) {
        val intent = Intent().apply {
            component = NativePlugin.getLaunchComponent(this@AppInstalledActivity)
            putExtra("notification_action", "lockApp")
            putExtra("notification_param", pkg)
        }
        startActivity(intent)
    }

    private fun disableLock(view: View) {
        binding.dontRemindIcon.setImageResource(R.drawable.ic_lock)
        PrefHelper.getInstance(this@AppInstalledActivity).isNewAppInstallReminderEnabled = false
        close()
    }

    private fun lockPackage(pkg: String, view: View) {
        PrefHelper.getInstance(this@AppInstalledActivity).addLockedApp(pkg)
        close()
    }

    private fun dismiss(view: View) {
        close()
    }

    /**
     * Left empty so the back key does nothing; the prompt closes through the close, lock or
     * don't-remind buttons.
     */
    override fun onBackPressed() {
    }
}
