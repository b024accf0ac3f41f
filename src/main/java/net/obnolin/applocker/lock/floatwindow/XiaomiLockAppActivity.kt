/*
 * Shows a full-screen lock over another app, named by the intent's "package_name" extra, and
 * unlocks it by pattern, PIN or biometric prompt. onCreate reads the extras, setupLockStyle picks
 * the entrance, password or fingerprint layout and loads an ad into it, and an optional
 * interstitial runs first, after which the lock view appears. Every successful unlock goes through
 * onUnlockSuccess, which sends the task back, finishes through finishLock and tells TopAppManager
 * the package is unlocked. Wrong attempts are counted, and reaching the stored limit can start an
 * intruder photo. The awaitingResult and nativeAdReady flags decide whether onStop closes the lock
 * when it leaves the screen.
 */
package net.obnolin.applocker.lock.floatwindow

import databinding.ActivityLockAppBinding
import androidx.core.content.ContextCompat
import androidx.biometric.BiometricPrompt

import app.ads.manager.AdEventListener
import app.ads.manager.NativeAdManager
import app.ads.plugin.AdInitializer
import app.nativebridge.NativePlugin
import app.nativebridge.PermissionPlugin
import app.nativebridge.PermissionType
import app.tracking.AppsFlyerHelper
import app.tracking.DebugLog
import app.tracking.EventTracker
import app.tracking.AnalyticsTracker
import app.tracking.StorageInfo
import app.usage.TopAppManager
import ads.banner.InterstitialManager
import ads.banner.MrecAdManager
import locker.util.LockerHelper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk

import net.obnolin.applocker.BaseFullscreenActivity
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.R
import net.obnolin.applocker.dialog.OverlayManager
import net.obnolin.applocker.lock.view.PatternLockView
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.lock.view.SnapSurfaceView
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

class XiaomiLockAppActivity : BaseFullscreenActivity() {
    private lateinit var binding: ActivityLockAppBinding
    private var shakeAnimation: Animation? = null
    /**
     * Failed entries across all styles for this instance. onWrongAttempt compares it with
     * unlockWrongCount for equality, so the intruder step runs once, on the attempt that reaches
     * the limit exactly.
     */
    private var wrongAttempts = 0
    /**
     * Container holding the current ad. destroyAdsIfNeeded acts only while it is set, and nativeAd
     * decides whether the native or the MRec path tears it down.
     */
    private var adContainer: ViewGroup? = null
    private var nativeAd: MaxAd? = null
    /**
     * Read from the intent. Together with interstitialShown it decides whether the entrance view
     * comes before the lock views.
     */
    private var showInterstitial = false
    private var interstitialShown = false
    /**
     * True while an interstitial or the autostart settings screen is in front, so onStop does not
     * finish the lock.
     */
    private var awaitingResult = false
    /**
     * Set by the MRec callback or a native ad click and cleared in each onResume, so it spares the
     * lock from onStop only once.
     */
    private var nativeAdReady = false
    private var fingerprintAuthenticate = false
    /**
     * Package of the locked app. An empty value closes the lock in onCreate.
     */
    private var packageName: String = ""
    // 100 = fingerprint, 101 = pattern, 102 = pin
    private var lockStyle = -1
    /**
     * Runs the delayed unlocks, prompts and tips. onDestroy removes all of its pending callbacks.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        binding = ActivityLockAppBinding.inflate(getLayoutInflater())
        setContentView(binding.root)
        // A missing package name, and below it a missing style (-1), closes the lock at once.
        packageName = getIntent().getStringExtra("package_name") ?: ""
        if (packageName.isEmpty()) {
            finishLock()
            return
        }
        lockStyle = getIntent().getIntExtra("lock_style", -1)
        if (lockStyle == -1) {
            finishLock()
            return
        }
        showInterstitial = getIntent().getBooleanExtra("show_interstitial", false)
        fingerprintAuthenticate = getIntent().getBooleanExtra("fingerprint_authenticate", false)
        // The layout and its ad are set up before the interstitial decision, so the lock is
        // already in place under the ad.
        setupLockStyle()
        if (showInterstitial) {
            // Posting defers the interstitial until onCreate has returned. In this branch the
            // fingerprint extra is ignored, and style 100 reaches the prompt only through
            // showLockView after the ad.
            main.post(::showInterstitialThenLock)
        } else if (fingerprintAuthenticate) {
            startFingerprintAuth()
        }
    }

    private fun showInterstitialThenLock() {
        showInterstitialAd(::showLockView)
    }

    /**
     * 101 gives the pattern, 102 the PIN, and any other style, 100 included, opens the biometric
     * prompt. The ad placement name matches the chosen view.
     */
    private fun showLockView() {
        if (lockStyle != 101) {
            if (lockStyle != 102) {
                startFingerprintAuth()
            } else {
                showPinView()
                loadLockAd(binding.passwordAdContainer, "pin")
            }
        } else {
            showPatternView()
            loadLockAd(binding.passwordAdContainer, "pattern")
        }
    }

    /**
     * finish() does not destroy the activity at once, so it is still usable as the context for
     * unlockApp after finishLock has run.
     */
    private fun onUnlockSuccess(placement: String) {
        EventTracker.logEventAppContext("locker_page_" + placement + "_enterright")
        moveTaskToBack(true)
        finishLock()
        TopAppManager.getInstance(this).unlockApp(packageName)
    }

    /**
     * The shake is loaded once and reused. When it ends, the PIN view is cleared. It always
     * animates the PIN view, even for pattern or fingerprint errors.
     */
    private fun playShakeAnimation() {
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(
                this,
                R.anim.shake
            )
            shakeAnimation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    binding.pinPasscodeView.clear()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        binding.pinPasscodeView.startAnimation(shakeAnimation)
    }

    /**
     * VIP users get no ad. Any current ad is torn down first. A native ad is used only when remote
     * config allows it, no MRec is loaded and a native ad is cached. Otherwise the MRec banner
     * path runs.
     */
    private fun loadLockAd(container: ViewGroup, placement: String) {
        if (PrefHelper.getInstance(this).isVip) return
        destroyAdsIfNeeded()
        if (FirebaseRemoteConfigUtils.isLockerPageNativeReplenishMrec() &&
            !MrecAdManager.getOrCreate().isLoaded &&
            NativeAdManager.getAdManager().hasAds("YOUR_NATIVE_AD_UNIT_ID")
        ) {
            loadNativeAd(container, placement)
        } else {
            loadBannerAd(container, placement)
        }
    }

    /**
     * Hides the other two layouts. The icon is set only when NativePlugin returns a bitmap.
     */
    private fun showFingerprintView() {
        binding.passwordLayout.visibility = View.GONE
        binding.entranceLayout.visibility = View.GONE
        binding.fingerprintLayout.visibility = View.VISIBLE
        if (packageName.isNotEmpty()) {
            NativePlugin.loadAppIconBitmap(packageName)?.let {
                binding.fingerprintAppIcon.setImageBitmap(it)
            }
        }
        binding.fingerprintButton.setOnClickListener(::onUnlockButtonClick)
    }

    /**
     * If an interstitial is still due, it runs first and the prompt follows once the ad closes or
     * fails to display. Otherwise the prompt opens right away.
     */
    private fun onUnlockButtonClick(view: View) {
        if (showInterstitial && !interstitialShown) {
            showInterstitialAd(::startFingerprintAfterAd)
        } else {
            startFingerprintAuth()
        }
    }

    private fun startFingerprintAfterAd() {
        // The 200 ms delay goes through main, so onDestroy's removeCallbacksAndMessages drops the
        // prompt if the activity is already gone.
        main.postDelayed(::startFingerprintDelayed, 200L)
    }

    private fun startFingerprintDelayed() {
        startFingerprintAuth()
    }

    /**
     * The button label follows lockStyle: 101 shows the pattern text, and every other style shows
     * the PIN text.
     */
    private fun showEntranceView() {
        binding.passwordLayout.visibility = View.GONE
        binding.entranceLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE
        NativePlugin.loadAppIconBitmap(packageName)?.let {
            binding.entranceAppIcon.setImageBitmap(it)
        }
        binding.entranceAppName.text = LockerHelper.getAppLabel(this, packageName)
        if (lockStyle == 101) {
            binding.entranceUnlockButton.text = getString(R.string.unlock_with_pattern)
        } else {
            binding.entranceUnlockButton.text = getString(R.string.unlock_with_pin)
        }
        binding.entranceUnlockButton.setOnClickListener(::onEntranceClick)
    }

    private fun onEntranceClick(view: View) {
        // The entrance button always requests an interstitial, whatever interstitialShown says.
        // The lock appears once the ad closes or fails to display.
        showInterstitialAd(::showLockAfterEntrance)
    }

    /**
     * 102 leads to PIN, and so does the fingerprint style when no pattern is stored (as in
     * onSwitchModeClick). Otherwise the pattern shows.
     */
    private fun showLockAfterEntrance() {
        if (lockStyle == 102 || PrefHelper.getInstance(this).patternPasscode.isEmpty()) {
            showPinView()
            loadLockAd(binding.passwordAdContainer, "pin")
        } else {
            showPatternView()
            loadLockAd(binding.passwordAdContainer, "pattern")
        }
    }

    /**
     * Setting awaitingResult keeps onStop from finishing the lock while the interstitial covers
     * it. Both closing the ad and failing to display it reveal the password layout (not for the
     * fingerprint style, which keeps its own layout) and continue with onShown, so the lock always
     * appears. Only a close resets the unlock-page shown count.
     */
    private fun showInterstitialAd(onShown: () -> Unit) {
        awaitingResult = true
        InterstitialManager.show(
            this,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            object : InterstitialManager.InterstitialListener {
                override fun onDisplayed() {
                    // After the first display, the entrance checks in setupLockStyle and
                    // onSwitchModeClick go straight to the lock views.
                    interstitialShown = true
                    PrefHelper.getInstance(this@XiaomiLockAppActivity)
                        .setInterstitialShownAfterScreenUnlocked(true)
                }

                override fun onAdClosed() {
                    PrefHelper.getInstance(this@XiaomiLockAppActivity).resetUnlockPageShownCount()
                    if (lockStyle != 100) binding.passwordLayout.visibility = View.VISIBLE
                    binding.entranceLayout.visibility = View.GONE
                    awaitingResult = false
                    // The lock page counts as shown only once the ad is gone.
                    logPageShown()
                    onShown()
                }

                override fun onDisplayFailed() {
                    if (lockStyle != 100) binding.passwordLayout.visibility = View.VISIBLE
                    binding.entranceLayout.visibility = View.GONE
                    awaitingResult = false
                    logPageShown()
                    onShown()
                }
            })
    }

    /**
     * The chance event is logged even when the SDK is not initialized. In that case nothing is
     * shown and adContainer stays unset, so destroyAdsIfNeeded later leaves this container alone.
     */
    private fun loadBannerAd(container: ViewGroup, placement: String) {
        if (PrefHelper.getInstance(this).isVip) return
        EventTracker.logEventAppContext("ads_banner_locker_" + placement + "_chance")
        if (AppLovinSdk.getInstance(this).isInitialized) {
            adContainer = container
            MrecAdManager.getOrCreate().show(container, placement, ::onNativeAdLoaded)
            // "unlock_ads_show" depends on whether the MRec is loaded at the moment of the call,
            // not on a later load.
            if (MrecAdManager.getOrCreate().isLoaded) {
                EventTracker.logEventAppContext("unlock_ads_show")
            }
        }
    }

    /**
     * Passed to MrecAdManager.show as its callback. Setting nativeAdReady keeps onStop from
     * finishing the lock until the next onResume clears the flag.
     */
    private fun onNativeAdLoaded(nativeAd: MaxAd) {
        nativeAdReady = true
    }

    /**
     * hasAds is checked again here because this method also stands alone. The listener is
     * installed before the pop so it is in place for the ad's events.
     */
    private fun loadNativeAd(container: ViewGroup, placement: String) {
        EventTracker.logEventAppContext("ads_native_locker_" + placement + "_chance")
        if (NativeAdManager.getAdManager().hasAds("YOUR_NATIVE_AD_UNIT_ID")) {
            AdInitializer.setNativeAdListener(NativeLockAdListener(this, placement))
            // popAdAndView takes the cached ad out of the manager. onAdShown in the listener loads
            // a replacement.
            NativeAdManager.getAdManager().popAdAndView("YOUR_NATIVE_AD_UNIT_ID")
                ?.let { (first, second) ->
                    container.visibility = View.VISIBLE
                    // Earlier views are dropped before the new one goes in. Recording nativeAd
                    // makes destroyAdsIfNeeded take the native path next time. If the pop returns
                    // null, the container and fields are left as they were.
                    container.removeAllViews()
                    nativeAd = first
                    adContainer = container
                    container.addView(second, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
        }
    }

    /**
     * The autostart button appears only on "xiaomi" or "redmi" brands, when remote config enables
     * it and the permission is not yet granted.
     */
    private fun showPatternView() {
        binding.hintText.text = getString(R.string.draw_pattern)
        binding.passwordLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE
        binding.patternLockView.visibility = View.VISIBLE
        binding.pinPasscodeView.visibility = View.GONE
        binding.patternLockView.setDrawListener(::onPatternComplete)
        val brand = NativePlugin.getBrand()
        if (brand == "xiaomi" || brand == "redmi") {
            if (FirebaseRemoteConfigUtils.isAutostartPermissionEnabled() &&
                !PermissionPlugin.isAutoStartAllowed(this)
            ) {
                binding.autoStartButton.visibility = View.VISIBLE
                binding.autoStartButton.setOnClickListener(::openAutoStartSettings)
            }
        }
    }

    /**
     * Opens the autostart screen by explicit component. Request code 510 is matched in
     * onActivityResult. awaitingResult keeps onStop from closing the lock while that screen is in
     * front.
     */
    private fun openAutoStartSettings(view: View) {
        val intent = Intent().apply {
            component = ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
            // FLAG_ACTIVITY_NO_HISTORY keeps the settings screen out of the back stack.
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            data = Uri.parse("package:" + packageName)
        }
        awaitingResult = true
        startActivityForResult(intent, 510)
        // The tip overlay is posted 500 ms after the launch so it appears over the settings
        // screen.
        main.postDelayed(::showAutoStartTip, 500L)
    }

    private fun showAutoStartTip() {
        OverlayManager.getInstance().show(PermissionType.autoStart)
    }

    /**
     * The drawn cells are joined with joinToString and compared with the stored string. A null
     * result gives null, which never matches, so it counts as wrong. The method returns 1 on a
     * match and 2 otherwise to the pattern view.
     */
    private fun onPatternComplete(patternResult: PatternLockView.PatternResult?): Int {
        if (patternResult?.cells?.joinToString() == PrefHelper.getInstance(this).patternPasscode) {
            // Unlocking 200 ms later goes through main, so a destroyed activity drops it.
            main.postDelayed(::finishPatternUnlock, 200L)
            return 1
        }
        binding.hintText.visibility = View.INVISIBLE
        binding.errorText.visibility = View.VISIBLE
        binding.errorText.text = getString(R.string.pattern_wrong)
        onWrongAttempt("pattern")
        return 2
    }

    private fun finishPatternUnlock() {
        onUnlockSuccess("pattern")
    }

    private fun showPinView() {
        binding.hintText.text = getString(R.string.enter_pin)
        binding.passwordLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE
        binding.patternLockView.visibility = View.GONE
        binding.pinPasscodeView.visibility = View.VISIBLE
        // The view is cleared now, and the keyboard is requested 500 ms later through the view's
        // own queue.
        binding.pinPasscodeView.clear()
        binding.pinPasscodeView.postDelayed(::resetPinView, 500L)
        binding.pinPasscodeView.setInputCompleteListener(object : PinPasscodeView.InputCompleteListener {
            override fun onStart() {
            }

            override fun onComplete(input: String?) {
                val passcode = PrefHelper.getInstance(this@XiaomiLockAppActivity).pinPasscode
                // A match unlocks after 200 ms. A mismatch shows the error and shakes. Either way
                // the entry is cleared at once.
                if (input == passcode) {
                    main.postDelayed({ onUnlockSuccess("pin") }, 200L)
                } else {
                    binding.hintText.visibility = View.INVISIBLE
                    binding.errorText.visibility = View.VISIBLE
                    binding.errorText.text = getString(R.string.pin_wrong)
                    playShakeAnimation()
                    onWrongAttempt("pin")
                }
                binding.pinPasscodeView.clear()
            }
        })
    }

    private fun resetPinView() {
        binding.pinPasscodeView.showKeyboard()
    }

    /**
     * Example: with unlockWrongCount 3, the third wrong entry stores the app label and, if photo
     * capture is on, shows the camera surface. A fourth does not fire again, and a limit of 0
     * never fires.
     */
    private fun onWrongAttempt(placement: String) {
        EventTracker.logEventAppContext("locker_page_" + placement + "_enterwrong")
        wrongAttempts++
        val maxAttempts = PrefHelper.getInstance(this).unlockWrongCount
        if (wrongAttempts == maxAttempts) {
            EventTracker.logEventAppContext("locker_page_enterwrong_3times")
            val appName = LockerHelper.getAppLabel(this, packageName)
            // A null label is stored as an empty string, while the camera view falls back to the
            // package name.
            PrefHelper.getInstance(this).intruderCaptureAppName = appName ?: ""
            if (PrefHelper.getInstance(this).isPhotoCaptureEnabled) {
                setupIntruderPhoto()
                binding.snapSurfaceView.setIntrudeAppName(appName ?: packageName)
                binding.snapSurfaceView.setVisibility(View.VISIBLE)
            }
        }
    }

    private fun setupIntruderPhoto() {
        // The camera surface is hidden again after both success and failure.
        binding.snapSurfaceView.setOnPhotoTakenListener(object : SnapSurfaceView.OnPhotoTakenListener {
            override fun onSuccess(path: String) {
                binding.snapSurfaceView.setVisibility(View.INVISIBLE)
            }

            override fun onFailure() {
                binding.snapSurfaceView.setVisibility(View.INVISIBLE)
            }
        })
    }

    private fun setupLockStyle() {
        // Style 100 always shows the switch button. Styles 101 and 102 show the entrance view
        // while an interstitial is due, or else go straight to their lock view, and show the
        // switch button only if shouldShowFingerprint is true. Any other style matches no branch.
        when (lockStyle) {
            100 -> {
                loadLockAd(binding.fingerprintAdContainer, "fingerprint")
                showFingerprintView()
                binding.switchModeButton.visibility = View.VISIBLE
            }

            101 -> {
                if (showInterstitial && !interstitialShown) {
                    showEntranceView()
                    loadLockAd(binding.entranceAdContainer, "pattern")
                } else {
                    showPatternView()
                    loadLockAd(binding.passwordAdContainer, "pattern")
                }
                if (shouldShowFingerprint()) {
                    binding.switchModeButton.visibility = View.VISIBLE
                }
            }

            102 -> {
                if (showInterstitial && !interstitialShown) {
                    showEntranceView()
                    loadLockAd(binding.entranceAdContainer, "pin")
                } else {
                    showPinView()
                    loadLockAd(binding.passwordAdContainer, "pin")
                }
                if (shouldShowFingerprint()) {
                    binding.switchModeButton.visibility = View.VISIBLE
                }
            }
        }
        binding.switchModeButton.setOnClickListener(::onSwitchModeClick)
    }

    private fun onSwitchModeClick(view: View) {
        // The button's own text stands for the mode. The use_password text means the fingerprint
        // layout is showing, so tapping switches to pattern if one is stored, or else to PIN,
        // whatever lockStyle is.
        if (binding.switchModeButton.text == getString(R.string.use_password)) {
            binding.switchModeButton.text = getString(R.string.use_fingerprint)
            if (PrefHelper.getInstance(this).patternPasscode.isNotEmpty()) {
                EventTracker.logEventAppContext("locker_page_pattern_show")
                if (showInterstitial && !interstitialShown) {
                    showEntranceView()
                    loadLockAd(binding.entranceAdContainer, "pattern")
                } else {
                    loadLockAd(binding.passwordAdContainer, "pattern")
                    showPatternView()
                }
            } else {
                EventTracker.logEventAppContext("locker_page_pin_show")
                if (showInterstitial && !interstitialShown) {
                    showEntranceView()
                    loadLockAd(binding.entranceAdContainer, "pin")
                } else {
                    loadLockAd(binding.passwordAdContainer, "pin")
                    showPinView()
                }
            }
        } else {
            // Any other text switches back to the fingerprint layout, hiding the soft keyboard
            // first.
            binding.switchModeButton.text = getString(R.string.use_password)
            hideKeyboard()
            EventTracker.logEventAppContext("locker_page_fingerprint_show")
            loadLockAd(binding.fingerprintAdContainer, "fingerprint")
            showFingerprintView()
        }
    }

    private fun logPageShown() {
        // Example: lockStyle 101 logs "locker_page_pattern_show".
        EventTracker.logEventAppContext("locker_page_" + getLockStyleName() + "_show")
        EventTracker.logEventAppContext("unlock_page_show")
    }

    private fun getLockStyleName(): String {
        return when (lockStyle) {
            100 -> "fingerprint"
            101 -> "pattern"
            // Any unknown style is named "error" in the events.
            102 -> "pin"
            else -> "error"
        }
    }

    /**
     * Fingerprint is offered only when the user has it on and NativePlugin.isFingerprintAvailable
     * returns true.
     */
    fun shouldShowFingerprint(): Boolean {
        return PrefHelper.getInstance(this)
            .isFingerprintOn && NativePlugin.isFingerprintAvailable()
    }

    private fun hideKeyboard() {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focus = getCurrentFocus()
        // Nothing is done when no view has focus.
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)
        }
    }

    /**
     * Builds a new prompt on each call, with callbacks on the main executor.
     */
    private fun startFingerprintAuth() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getText(R.string.fingerprint_prompt_title))
            .setSubtitle(getText(R.string.fingerprint_prompt_subtitle))
            .setNegativeButtonText(getText(R.string.fingerprint_prompt_cancel))
            .build()
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    val message: String
                    // Timeout, lockout (temporary or permanent) and cancel (by the user or the
                    // negative button) each get their own message. Every other code uses the
                    // generic failure text.
                    if (errorCode != BiometricPrompt.ERROR_TIMEOUT) {
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                            message = getString(R.string.fingerprint_lockout)
                        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            message = getString(R.string.fingerprint_lockout)
                        } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            message = getString(R.string.fingerprint_canceled)
                        } else if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            message = getString(R.string.fingerprint_failed)
                        } else {
                            message = getString(R.string.fingerprint_canceled)
                        }
                    } else {
                        message = getString(R.string.fingerprint_timeout)
                    }
                    Toast.makeText(this@XiaomiLockAppActivity, message, Toast.LENGTH_SHORT).show()
                    // Every error, a user cancel included, shakes the PIN view and counts as a
                    // wrong attempt.
                    playShakeAnimation()
                    onWrongAttempt("fingerprint")
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    val context: Context = this@XiaomiLockAppActivity
                    Toast.makeText(context, context.getString(R.string.fingerprint_failed), Toast.LENGTH_SHORT).show()
                    playShakeAnimation()
                    // Each rejected finger counts as a wrong attempt, so repeated misreads within
                    // one prompt can reach the intruder limit.
                    onWrongAttempt("fingerprint")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The 200 ms delay runs through main, like the other unlock paths.
                    main.postDelayed({ onUnlockSuccess("fingerprint") }, 200L)
                }
            }).authenticate(promptInfo)
    }

    private fun destroyAdsIfNeeded() {
        // Nothing happens when no ad container was recorded. A set nativeAd picks the native
        // teardown, and otherwise the MRec is reset.
        if (adContainer != null) {
            if (nativeAd != null) {
                destroyNativeAd()
            } else {
                destroyMrecAd()
            }
        }
    }

    private fun destroyMrecAd() {
        DebugLog.logDebug("MrecAdManager: destroy mrec")
        MrecAdManager.getOrCreate().reset()
        adContainer?.removeAllViews()
        if (!PrefHelper.getInstance(this).isVip) {
            // For non-VIP users a new MRec is loaded right away with the application instance, so
            // a later lock page can find it ready.
            MrecAdManager.getOrCreate().loadAd(MainApp.getInstance())
        }
        adContainer = null
    }

    private fun destroyNativeAd() {
        DebugLog.logDebug("NativeAdManager: destroy native ad")
        // Each step is guarded on its own, so a failing removeAllViews still lets the ad be
        // destroyed. Each failure is logged as its own event.
        try {
            adContainer?.removeAllViews()
        } catch (_: Exception) {
            AnalyticsTracker.logEvent("native_ads_removeAllViews_crash")
        }
        adContainer = null
        try {
            nativeAd?.let { NativeAdManager.getAdManager().destroyAd(it) }
        } catch (_: Exception) {
            AnalyticsTracker.logEvent("native_ads_destroyMaxAd_crash")
        }
        nativeAd = null
        // Clearing the listener stops native ad events from reaching this activity.
        AdInitializer.setNativeAdListener(null)
    }

    private fun finishLock() {
        // Ads are torn down before finishing. onLockerHidden is called here and again in
        // onDestroy.
        destroyAdsIfNeeded()
        finish()
        overridePendingTransition(0, R.anim.locker_exit)
        TopAppManager.getInstance(this).onLockerHidden()
    }

    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        overridePendingTransition(0, R.anim.locker_exit)
        // An exception is turned into false, so onUnlockSuccess still goes on to finishLock.
        return try {
            super.moveTaskToBack(nonRoot)
        } catch (e: Exception) {
            false
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the autostart request is handled. The button hides only if the permission is now
        // granted, and awaitingResult is cleared either way.
        if (requestCode == 510) {
            if (PermissionPlugin.isAutoStartAllowed(this)) {
                EventTracker.logEventAppContext("permission_autoStart_allow")
                binding.autoStartButton.visibility = View.GONE
            }
            awaitingResult = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag here means an ad load or click protects just one trip away from the
        // lock.
        nativeAdReady = false
    }

    override fun onStop() {
        super.onStop()
        // Leaving the lock for any reason other than an interstitial, the settings screen or a
        // flagged ad closes it.
        if (!awaitingResult && !nativeAdReady) {
            finishLock()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.snapSurfaceView.releaseCamera()
        // The pattern view is released only when it is not GONE.
        if (binding.patternLockView.visibility != View.GONE) {
            binding.patternLockView.release()
        }
        TopAppManager.getInstance(this).onLockerHidden()
        // Drops any pending delayed unlock, prompt or tip so none runs after destruction.
        main.removeCallbacksAndMessages(null)
    }

    /**
     * Holds the activity so a click can set nativeAdReady. Installed by loadNativeAd and removed
     * in destroyNativeAd.
     */
    private class NativeLockAdListener(
        private val activity: XiaomiLockAppActivity,
        private val placement: String
    ) : AdEventListener() {

        override fun onAdShown(adUnitId: String) {
            EventTracker.logEventAppContext(
                "ads_native_locker_" + placement
                        + "_show" + StorageInfo.getDeviceSuffix()
            )
            EventTracker.logEventAppContext("unlock_ads_show")
            // After each show, a replacement ad is requested for the same unit, since the shown
            // one was popped from the cache.
            NativeAdManager.getAdManager().loadAd("YOUR_NATIVE_AD_UNIT_ID")
        }

        override fun onNativeAdClicked(ad: MaxAd) {
            // A click that leaves the lock spares it from onStop until the next onResume.
            activity.nativeAdReady = true
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            // The same paid revenue is reported to three trackers, with the device suffix added to
            // the event names.
            AnalyticsTracker.trackEvent(
                "ads_native_locker_revenue" + StorageInfo.getDeviceSuffix(),
                mapOf(Pair("vendor", ad.networkName))
            )
            AnalyticsTracker.trackAdImpression(
                "Native",
                ad.networkName,
                ad.adUnitId, ad.revenue
            )
            AppsFlyerHelper.logRevenue(
                activity,
                "ads_native_locker_revenue" + StorageInfo.getDeviceSuffix(),
                ad.revenue
            )
        }
    }

    companion object
}
