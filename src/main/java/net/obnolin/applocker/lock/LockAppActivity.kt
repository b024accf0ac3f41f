/*
 * Runs the lock screen shown over a locked app, and unlocks that app after a correct fingerprint,
 * pattern or PIN. onCreate checks the package extra, the lock type and whether a locker is already
 * on screen, then decides whether an interstitial must come before the credential UI.
 * setupLockScreen chooses among the fingerprint, entrance-ad, pattern and PIN layouts, and loads
 * an MREC or native ad into the visible container. The flags adInProgress and adLoaded tell onStop
 * when leaving the screen must not close it. Each success path goes through onUnlockSuccess, and
 * each exit goes through finishLocker, which releases the ad views first.
 */
package net.obnolin.applocker.lock

import app.ads.plugin.AdInitializer
import ads.banner.InterstitialManager
import ads.banner.MrecAdManager
import android.annotation.SuppressLint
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
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import databinding.ActivityLockAppBinding
import locker.AutoStartCallback
import locker.util.LockerBottomSheet
import locker.util.LockerHelper
import app.ads.manager.AdEventListener
import app.ads.manager.NativeAdManager
import net.obnolin.applocker.BaseFullscreenActivity
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.R
import net.obnolin.applocker.dialog.OverlayManager
import net.obnolin.applocker.lock.view.PatternLockView
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.lock.view.SnapSurfaceView
import net.obnolin.applocker.utils.AdManager
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper
import app.nativebridge.NativePlugin
import app.nativebridge.PermissionPlugin
import app.nativebridge.PermissionType
import app.tracking.DebugLog
import app.tracking.EventTracker
import app.tracking.AnalyticsTracker
import app.tracking.AppsFlyerHelper
import app.tracking.StorageInfo
import app.usage.TopAppManager

/**
 * Also receives the auto-start grant callback. The same instance serves one locker display, so
 * counters and ad state last only for that display.
 */
class LockAppActivity : BaseFullscreenActivity(), AutoStartCallback {
    private lateinit var binding: ActivityLockAppBinding

    private var animation: Animation? = null
    /**
     * Failed tries for this display only. handleWrongAttempt compares it with the stored
     * threshold, and it starts again at zero for each new activity.
     */
    private var wrongAttempts = 0
    /**
     * Container that holds the current ad view, and the marker releaseAdViews checks. Null means
     * no ad is attached.
     */
    private var adContainer: ViewGroup? = null
    private var nativeAd: MaxAd? = null
    /**
     * True when an interstitial must be shown before the credential input appears. It is decided
     * once in onCreate.
     */
    private var showEntranceAd = false
    /**
     * Becomes true when the interstitial is displayed. Later layout switches then skip the
     * entrance screen.
     */
    private var adCompleted = false
    /**
     * Keeps onStop from finishing while an interstitial or the auto-start settings screen covers
     * the locker.
     */
    private var adInProgress = false
    /**
     * Set by the MREC show callback or a native ad click, and cleared on every resume. If the user
     * leaves to follow an ad, the locker survives that one stop.
     */
    private var adLoaded = false

    private var lockedPackageName: String = ""

    /**
     * 100 is fingerprint, 101 pattern and 102 PIN, as getLockMethod shows. -1 means no lock is
     * configured.
     */
    private var lockType = -1
    /**
     * Main-thread handler for delayed unlocks and overlays. onDestroy clears it so pending posts
     * never run after teardown.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        binding = ActivityLockAppBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing or empty package name leaves nothing to unlock, so the locker closes at once.
        lockedPackageName = intent.getStringExtra("package_name") ?: ""
        if (lockedPackageName.isEmpty()) {
            finishLocker()
            return
        }
        lockType = LockerHelper.getLockStatus(this)
        if (lockType == -1) {
            finishLocker()
            return
        }

        // Stops a second locker from stacking on one that is already shown. Otherwise it marks
        // this one as shown, and onDestroy or finishLocker clears the mark.
        if (TopAppManager.getInstance(this).isLockerShown()) {
            finishLocker()
            return
        } else {
            TopAppManager.getInstance(this).onLockerShown()
        }
        // The entrance ad needs both the interstitial and the banner allowance. In that case the
        // page-show events are deferred to showUnlockAd. Otherwise they are logged now and an
        // interstitial is preloaded for later.
        showEntranceAd = if (AdManager.shouldShowInterstitial(this) && AdManager.shouldShowBanner(this)) {
            EventTracker.logEventAppContext("locker_interstitialchance_page_show")
            true
        } else {
            logLockPageShown()
            AdManager.preloadInterstitial(this)
            false
        }
        val count = PrefHelper.getInstance(this).incrementUnlockPageShownCount()
        DebugLog.logDebug("LogEvent unlock page shown count: $count")

        setupLockScreen()
    }

    /**
     * Releases the camera used for intruder photos and clears the locker-shown flag. It also drops
     * pending handler posts, so a delayed onUnlockSuccess cannot fire on a dead activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.snapSurfaceView.releaseCamera ()
        if (binding.patternLockView.visibility != View.GONE)
            binding.patternLockView.clearPattern()
        TopAppManager.getInstance(this).onLockerHidden()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        adLoaded = false
    }

    /**
     * Leaving the screen by Home or by switching apps closes the locker, unless an ad or the
     * auto-start settings screen is the reason it stopped.
     */
    override fun onStop() {
        super.onStop()
        if (!adInProgress && !adLoaded)
            finishLocker()
    }

    /**
     * Maps the lock type to the label used in event names, such as 101 giving
     * "locker_page_pattern_show". An unknown type gives "error".
     */
    private fun getLockMethod(): String {
        return when (lockType) {
            100 -> "fingerprint"
            101 -> "pattern"
            102 -> "pin"
            else -> "error"
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupLockScreen() {
        // 100 指纹, 101 图案, 102 PIN
        when (lockType) {
            // The fingerprint lock loads its own ad container and offers the switch button to
            // change to pattern or PIN. The entrance ad is deferred until the fingerprint button
            // is pressed.
            100 -> {
                loadAdIntoContainer(binding.fingerprintAdContainer, "fingerprint")
                setupFingerprintUi()
                binding.switchModeButton.visibility = View.VISIBLE
                binding.switchModeButton.setOnClickListener { onSwitchLockMethodClick() }

            }
            101 -> {
                // While an interstitial is still owed, the entrance screen replaces the pattern
                // pad. onUnlockAdClick brings the pad back after the ad.
                if (showEntranceAd && !adCompleted) {
                    setupEntranceAdUi()
                    loadAdIntoContainer(binding.entranceAdContainer, "pattern")
                } else {
                    setupPatternUi()
                    loadAdIntoContainer(binding.passwordAdContainer, "pattern")
                }
            }
            102 -> {
                if (showEntranceAd && !adCompleted) {
                    setupEntranceAdUi()
                    loadAdIntoContainer(binding.entranceAdContainer, "pin")
                } else {
                    setupPinUi()
                    loadAdIntoContainer(binding.passwordAdContainer, "pin")
                }
            }
        }
        // 若允许则显示autoStart开启按钮
        if (FirebaseRemoteConfigUtils.isAutostartPermissionEnabled() && !showEntranceAd && lockType != 102) {
            // The button appears only when the remote flag is on, no entrance ad is pending, the
            // lock is not PIN and the permission is not yet granted. For example, a PIN lock never
            // shows it here.
            val isAutoStartGranted = PermissionPlugin.isAutoStartAllowed(this)
            if (!isAutoStartGranted) {
                binding.autoStartButton.visibility = View.VISIBLE
                binding.autoStartButton.setOnClickListener {
                    openAutoStartSettings()
                }
            }
        }
    }

    /**
     * Shows the pattern pad and routes each finished drawing to checkPatternInput. Unlike
     * setupLockScreen, it offers the auto-start button whether or not an entrance ad was planned.
     */
    private fun setupPatternUi() {
        binding.hintText.text = getString(R.string.draw_pattern)
        binding.passwordLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE
        binding.patternLockView.visibility = View.VISIBLE
        binding.pinPasscodeView.visibility = View.GONE
        binding.patternLockView.setDrawListener(this::checkPatternInput)
        // 若允许则显示autoStart开启按钮
        if (FirebaseRemoteConfigUtils.isAutostartPermissionEnabled() && !PermissionPlugin.isAutoStartAllowed(this)) {
            binding.autoStartButton.visibility = View.VISIBLE
            binding.autoStartButton.setOnClickListener {
                openAutoStartSettings()
            }
        }
    }

    /**
     * Stores the grant so it is not asked for again, and hides the button that requested it.
     */
    override fun onAutoStartGranted() {
        PrefHelper.getInstance(this).isAutoStartPermissionAuthorized = true
        binding.autoStartButton.visibility = View.GONE
        EventTracker.logEventAppContext("permission_autoStart_allow")
    }

    private fun setupFingerprintUi() {
        binding.passwordLayout.visibility = View.GONE
        binding.entranceLayout.visibility = View.GONE
        binding.fingerprintLayout.visibility = View.VISIBLE
        // Shows the locked app's icon when it can be loaded, and otherwise keeps the layout's
        // default image.
        if (lockedPackageName.isNotEmpty()) {
            val bitmap = NativePlugin.loadAppIconBitmap(lockedPackageName)
            if (bitmap != null) {
                binding.fingerprintAppIcon.setImageBitmap(bitmap)
            }
        }
        binding.fingerprintButton.setOnClickListener{v: View -> onFingerprintButtonClick(v)}
    }

    /**
     * Shows the PIN pad and hides the auto-start button, which is never offered on the PIN screen.
     */
    private fun setupPinUi() {
        binding.hintText.text = getString(R.string.enter_pin)
        binding.passwordLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE
        binding.patternLockView.visibility = View.GONE
        binding.pinPasscodeView.visibility = View.VISIBLE

        binding.autoStartButton.visibility = View.GONE
        binding.pinPasscodeView.clear()
        // The keyboard is raised half a second later, presumably once the view has settled after
        // being made visible.
        binding.pinPasscodeView.postDelayed({ resetPinView() }, 500)
        binding.pinPasscodeView.setInputCompleteListener(object : PinPasscodeView.InputCompleteListener {
            override fun onComplete(result: String) {
                // Plain string equality with the stored PIN. Success waits 200 ms before unlocking
                // so the last digit can be seen.
                val isMatch = result == PrefHelper.getInstance(this@LockAppActivity).pinPasscode
                if(isMatch) {
                    handler.postDelayed({ onUnlockSuccess("pin") }, 200)
                } else {
                    binding.hintText.visibility = View.INVISIBLE
                    binding.errorText.visibility = View.VISIBLE
                    binding.errorText.text = getString(R.string.pin_wrong)
                    startLockAnimation()
                    handleWrongAttempt("pin")
                }
                // Input is cleared after every attempt, right or wrong. The shake animation clears
                // it again when it ends.
                binding.pinPasscodeView.clear()
            }

            override fun onStart() {
            }
        })
    }

    /**
     * Joins the drawn cells with joinToString and compares the result with the stored pattern
     * string, so the stored form must be made the same way. A null result gives null, which never
     * matches. It returns 1 on a match and 2 otherwise to the pattern view's draw listener.
     */
    private fun checkPatternInput(result: PatternLockView.PatternResult?): Int {
        val patternUpdated = result?.cells?.joinToString()
        val savedPatternPasscode = PrefHelper.getInstance(this).patternPasscode
        val isMatch = patternUpdated == savedPatternPasscode
        if (isMatch) {
            handler.postDelayed({ onUnlockSuccess("pattern") }, 200)
            return 1
        } else {
            binding.hintText.visibility = View.INVISIBLE
            binding.errorText.visibility = View.VISIBLE
            binding.errorText.text = getString(R.string.pattern_wrong)
            handleWrongAttempt("pattern")
            return 2
        }
    }

    /**
     * Logs the failure and counts it. The intruder step runs only on the attempt that exactly
     * equals the stored threshold. With a threshold of 3, the third failure captures and the
     * fourth does not. A threshold of 0 or below never matches.
     */
    private fun handleWrongAttempt(type: String) {
        EventTracker.logEventAppContext("locker_page_${type}_enterwrong")
        wrongAttempts++

        val threshold = PrefHelper.getInstance(this).unlockWrongCount
        if (wrongAttempts == threshold) {
            EventTracker.logEventAppContext("locker_page_enterwrong_3times")
            val appName = LockerHelper.getAppLabel(this, lockedPackageName)
            // The app label is saved even when photo capture is off, falling back to an empty
            // string when no label is found.
            PrefHelper.getInstance(this).intruderCaptureAppName = appName ?: ""

            // 拍照（如果开启）
            if (PrefHelper.getInstance(this).isPhotoCaptureEnabled) {
                setupIntruderSnap()
                // The surface is shown only after its listener is set. Either photo result hides
                // it again.
                binding.snapSurfaceView.setIntrudeAppName(appName ?: lockedPackageName)
                binding.snapSurfaceView.visibility = View.VISIBLE
            }
        }
    }

    private fun onSwitchLockMethodClick() {
        // The button text doubles as the mode state. "Use password" means the fingerprint screen
        // is showing, so a click moves to pattern, or to PIN when no pattern is stored.
        if (binding.switchModeButton.text == getString(R.string.use_password)) {
            binding.switchModeButton.text = getString(R.string.use_fingerprint)
            val patternPasscode = PrefHelper.getInstance(this).patternPasscode
            if (patternPasscode.isNotEmpty()) {
                EventTracker.logEventAppContext("locker_page_pattern_show")
                // The entrance ad still takes priority after switching, so credentials cannot be
                // entered before the owed interstitial.
                if (showEntranceAd && !adCompleted) {
                    setupEntranceAdUi()
                    loadAdIntoContainer(binding.entranceAdContainer, "pattern")
                } else {
                    loadAdIntoContainer(binding.passwordAdContainer, "pattern")
                    setupPatternUi()
                }
            } else {
                EventTracker.logEventAppContext("locker_page_pin_show")
                if (showEntranceAd && !adCompleted) {
                    setupEntranceAdUi()
                    loadAdIntoContainer(binding.entranceAdContainer, "pin")
                } else {
                    loadAdIntoContainer(binding.passwordAdContainer, "pin")
                    setupPinUi()
                }
            }
        } else {
            binding.switchModeButton.text = getString(R.string.use_password)
            // Dismisses any soft keyboard left by the PIN pad before the fingerprint layout
            // returns.
            hideKeyboard()
            EventTracker.logEventAppContext("locker_page_fingerprint_show")
            loadAdIntoContainer(binding.fingerprintAdContainer, "fingerprint")
            setupFingerprintUi()
        }
    }

    /**
     * When an interstitial is owed, it runs first. The prompt follows 200 ms after the ad closes
     * or fails, giving the ad time to leave the screen.
     */
    private fun onFingerprintButtonClick(view: View) {
        if (showEntranceAd && !adCompleted) {
            showUnlockAd {
                handler.postDelayed({ showBiometricPrompt() }, 200)
            }
            return
        }
        showBiometricPrompt()
    }

    private fun showBiometricPrompt() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getText(R.string.fingerprint_prompt_title))
            .setSubtitle(getText(R.string.fingerprint_prompt_subtitle))
            .setNegativeButtonText(getText(R.string.fingerprint_prompt_cancel))
            .build()

        val biometricPrompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Every error counts as a wrong attempt and shakes the input, including timeouts,
                // lockouts and the user cancelling or pressing the negative button. Only the toast
                // text differs.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    //上报fingerprint失败
                    val message = when (errorCode) {
                        BiometricPrompt.ERROR_TIMEOUT -> getString(R.string.fingerprint_timeout)
                        BiometricPrompt.ERROR_LOCKOUT -> getString(R.string.fingerprint_lockout)
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> getString(R.string.fingerprint_lockout)
                        BiometricPrompt.ERROR_USER_CANCELED -> getString(R.string.fingerprint_canceled)
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> getString(R.string.fingerprint_canceled)
                        else -> getString(R.string.fingerprint_failed)
                    }
                    Toast.makeText(this@LockAppActivity, message, Toast.LENGTH_SHORT).show()
                    startLockAnimation()
                    handleWrongAttempt("fingerprint")
                }

                // Called for each unrecognised finger while the prompt stays open, so several
                // failures can add up within one prompt.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(this@LockAppActivity, getString(R.string.fingerprint_failed), Toast.LENGTH_SHORT).show()
                    //上报fingerprint失败
                    startLockAnimation()
                    handleWrongAttempt("fingerprint")
                }

                // Uses the same 200 ms delay as the PIN and pattern success paths.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    handler.postDelayed({ onUnlockSuccess("fingerprint") }, 200)
                }
            }
        )
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Plays the locker exit animation and moves the task to the background. Any exception from the
     * system call turns into a false result instead of a crash.
     */
    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        overridePendingTransition(0, R.anim.locker_exit)
        return try {
            super.moveTaskToBack(nonRoot)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The shake is loaded once and reused. It always animates the PIN view, and its end listener
     * clears any digits entered.
     */
    private fun startLockAnimation() {
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(this, R.anim.shake)
            animation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    binding.pinPasscodeView.clear()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        binding.pinPasscodeView.startAnimation(animation)
    }

    /**
     * Only acts when a container was recorded. If a native ad is held, the native path is used,
     * otherwise the MREC path.
     */
    private fun releaseAdViews() {
        if (adContainer != null) {
            if (nativeAd != null) destroyNativeAd() else destroyMrecAd()
        }
    }

    /**
     * Replaces whatever ad is in place. A native ad is used only if the remote flag allows it, no
     * MREC is ready and a native ad is cached. Otherwise the MREC banner is used.
     */
    private fun loadAdIntoContainer(adContainer: ViewGroup, page: String) {
        // VIP 直接返回
        if (PrefHelper.getInstance(this).isVip) return

        // 先释放旧广告
        releaseAdViews()
        // 支持替换成原生mrec
        if (FirebaseRemoteConfigUtils.isLockerPageNativeReplenishMrec() &&
            !MrecAdManager.getOrCreate().isLoaded &&
            NativeAdManager.getAdManager().hasAds("YOUR_NATIVE_AD_UNIT_ID")) {
            loadNativeAd(adContainer, page)
        } else {
            loadBannerAd(adContainer, page)
        }
    }

    /**
     * Order matters here. The task moves back and the locker closes before TopAppManager is told
     * the package is unlocked. The unlock is recorded even if moveTaskToBack fails.
     */
    private fun onUnlockSuccess(method: String) {
        EventTracker.logEventAppContext("locker_page_${method}_enterright")
        moveTaskToBack(true)
        finishLocker()
        TopAppManager.getInstance(this@LockAppActivity).unlockApp(lockedPackageName)
    }

    /**
     * Called once per display: in onCreate when no entrance ad is planned, or after the
     * interstitial closes or fails.
     */
    private fun logLockPageShown() {
        EventTracker.logEventAppContext("locker_page_${getLockMethod()}_show")
        EventTracker.logEventAppContext("unlock_page_show")
    }

    private fun showLockAdContainer() {
        // The fingerprint lock falls back as onSwitchLockMethodClick does: PIN when no pattern is
        // stored.
        if (lockType == 102 || PrefHelper.getInstance(this).patternPasscode.isEmpty()) {
            setupPinUi()
            loadAdIntoContainer(binding.passwordAdContainer, "pin")
        } else {
            setupPatternUi()
            loadAdIntoContainer(binding.passwordAdContainer, "pattern")
        }
    }

    /**
     * Shows the locked app's icon and label with a single unlock button. Its label names pattern
     * or PIN according to whether a pattern is stored, which matches the layout
     * showLockAdContainer will pick.
     */
    private fun setupEntranceAdUi() {
        binding.passwordLayout.visibility = View.GONE
        binding.entranceLayout.visibility = View.VISIBLE
        binding.fingerprintLayout.visibility = View.GONE

        val bitmap = NativePlugin.loadAppIconBitmap(lockedPackageName)
        if (bitmap != null) {
            binding.entranceAppIcon.setImageBitmap(bitmap)
        }
        binding.entranceAppName.text = LockerHelper.getAppLabel(this, lockedPackageName)
        val pattern = PrefHelper.getInstance(this).patternPasscode
        if (pattern.isNotEmpty()) {
            binding.entranceUnlockButton.text = getString(R.string.unlock_with_pattern)
        } else {
            binding.entranceUnlockButton.text = getString(R.string.unlock_with_pin)
        }

        binding.entranceUnlockButton.setOnClickListener { onUnlockAdClick(it) }
    }

    private fun onUnlockAdClick(view: View) {
        showUnlockAd {
            showLockAdContainer()
        }
    }

    /**
     * adInProgress keeps onStop from finishing the locker while the interstitial covers it. Both
     * close and display failure reveal the password layout (not on the fingerprint lock, which
     * keeps its own layout) and run onUnlocked. Only a close resets the shown count.
     */
    private fun showUnlockAd(onUnlocked: () -> Unit) {
        adInProgress = true
        InterstitialManager.show(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", object : InterstitialManager.InterstitialListener {
            override fun onDisplayed() {
                // Displaying the ad is enough to satisfy the entrance requirement, even before it
                // is closed.
                adCompleted = true
                PrefHelper.getInstance(this@LockAppActivity).setInterstitialShownAfterScreenUnlocked(true)
            }

            override fun onDisplayFailed() {
                // On failure the user is not blocked. The credential screen comes up just as it
                // would after a close.
                if (lockType != 100) binding.passwordLayout.visibility = View.VISIBLE
                binding.entranceLayout.visibility = View.GONE
                adInProgress = false
                logLockPageShown()
                onUnlocked.invoke()
            }
            override fun onAdClosed() {
                PrefHelper.getInstance(this@LockAppActivity).resetUnlockPageShownCount()
                if (lockType != 100) binding.passwordLayout.visibility = View.VISIBLE
                binding.entranceLayout.visibility = View.GONE
                adInProgress = false
                logLockPageShown()
                onUnlocked.invoke()
            }
        })
    }

    /**
     * Does nothing until the ad SDK is initialized. The container is recorded only in that case,
     * so releaseAdViews can later reset it.
     */
    private fun loadBannerAd(adContainer: ViewGroup, page: String) {
        if (PrefHelper.getInstance(this).isVip) return
        EventTracker.logEventAppContext("ads_banner_locker_${page}_chance")
        if (AppLovinSdk.getInstance(this).isInitialized) {
            this.adContainer = adContainer
            MrecAdManager.getOrCreate().show(adContainer, page) { adLoaded = true }
            // The show event is logged only if an MREC was already loaded when this runs. An ad
            // that loads later does not log it here.
            if (MrecAdManager.getOrCreate().isLoaded)
                EventTracker.logEventAppContext("unlock_ads_show")
        }
    }

    /**
     * Resets the shared MREC manager and empties the container. Non-VIP users then get a fresh
     * MREC preloaded on the application context for the next locker.
     */
    private fun destroyMrecAd() {
        DebugLog.logDebug("MrecAdManager: destroy mrec")
        MrecAdManager.getOrCreate().reset()
        adContainer?.removeAllViews()

        // 销毁旧mrec，重新预加载新mrec
        if (!PrefHelper.getInstance(this).isVip) MrecAdManager.getOrCreate().loadAd(MainApp.getInstance())
        adContainer = null
    }

    /**
     * The listener is installed before the ad is taken, so the show and revenue callbacks reach
     * this placement. If the manager returns no pair, the container is left untouched.
     */
    private fun loadNativeAd(adContainer: ViewGroup, page: String) {
        EventTracker.logEventAppContext("ads_native_locker_${page}_chance")
        if (NativeAdManager.getAdManager().hasAds("YOUR_NATIVE_AD_UNIT_ID")) {
            AdInitializer.setNativeAdListener(NativeAdListener(page,this@LockAppActivity))
            val pair = NativeAdManager.getAdManager().popAdAndView("YOUR_NATIVE_AD_UNIT_ID")
            if (pair != null) {
                adContainer.visibility = View.VISIBLE
                adContainer.removeAllViews()
                nativeAd = pair.first
                val mAdView = pair.second
                this.adContainer = adContainer
                // The ad view fills the container. Its ad is kept in nativeAd, so releaseAdViews
                // chooses the native teardown.
                adContainer.addView(mAdView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * Holds a reference to the activity, so destroyNativeAd clears it from AdInitializer when the
     * ad is torn down.
     */
    class NativeAdListener(private val placement: String, private val activity: LockAppActivity) : AdEventListener() {
        /**
         * Each shown native ad starts loading the next one, so the cache is refilled for the
         * following locker.
         */
        override fun onAdShown(adUnitId: String) {
            EventTracker.logEventAppContext("ads_native_locker_${placement}_show${StorageInfo.getDeviceSuffix()}")
            EventTracker.logEventAppContext("unlock_ads_show")
            NativeAdManager.getAdManager().loadAd("YOUR_NATIVE_AD_UNIT_ID")
        }

        /**
         * Reports the revenue three ways: an event tagged with the network name, an ad impression
         * with the unit and value, and a revenue event.
         */
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            val network = maxAd.networkName
            val unitId = maxAd.adUnitId

            AnalyticsTracker.trackEvent(
                "ads_native_locker_revenue${StorageInfo.getDeviceSuffix()}",
                mapOf("vendor" to maxAd.networkName)
            )
            AnalyticsTracker.trackAdImpression(
                "Native", network, unitId, maxAd.revenue
            )
            AppsFlyerHelper.logRevenue(activity,
                "ads_native_locker_revenue${StorageInfo.getDeviceSuffix()}",
                maxAd.revenue)
        }

        /**
         * Marks the click so that the stop caused by opening the ad does not finish the locker.
         */
        override fun onNativeAdClicked(ad: MaxAd) {
            activity.adLoaded = true
        }

    }

    /**
     * Does nothing when no view has focus, since the keyboard needs a window token to hide.
     */
    private fun hideKeyboard() {
        val inputMethodManager =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = this.currentFocus
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    private fun resetPinView() {
        binding.pinPasscodeView.showKeyboard()
    }

    /**
     * The surface hides after either result, so a camera failure does not leave it on screen.
     */
    private fun setupIntruderSnap() {
        binding.snapSurfaceView.setOnPhotoTakenListener(object : SnapSurfaceView.OnPhotoTakenListener {
            override fun onSuccess(path: String) { binding.snapSurfaceView.visibility = View.INVISIBLE }
            override fun onFailure() { binding.snapSurfaceView.visibility = View.INVISIBLE }
        })
    }

    /**
     * Opens a fixed auto-start settings component for the locked package. adInProgress is raised
     * first, so the locker survives the stop this causes. The guide overlay appears 500 ms later,
     * above the settings screen. If the component is missing, the start throws and the flag is
     * reset.
     */
    override fun openAutoStartSettings() {
        try {
            val intent = Intent()
            intent.setComponent(ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"))
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.setData(Uri.parse("package:" + lockedPackageName))
            adInProgress = true
            startActivityForResult(intent, 510)
            handler.postDelayed ({ OverlayManager.getInstance().show(PermissionType.autoStart) }, 500)
        } catch (e: Exception) {
            adInProgress = false
        }
    }

    /**
     * Request code 510 matches openAutoStartSettings. The confirmation sheet is added only when
     * none with that tag is attached, which prevents duplicates. adInProgress is cleared only in
     * that branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 510) {
            val overlayFragment = supportFragmentManager.findFragmentByTag("PermissionConfirmFragment")
            if (overlayFragment == null || !overlayFragment.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(LockerBottomSheet(), "PermissionConfirmFragment")
                transaction.commit()
                adInProgress = false
            }
        }
    }

    /**
     * Each step has its own try block, so a failure while removing views still lets the ad be
     * destroyed. Failures are logged as events, not thrown. The listener is cleared last.
     */
    private fun destroyNativeAd() {
        DebugLog.logDebug("NativeAdManager: destroy native ad")
        try {
            adContainer?.removeAllViews()
        } catch (ex: Exception) {
            AnalyticsTracker.logEvent("native_ads_removeAllViews_crash")
        }

        adContainer = null
        try {
            if (nativeAd != null) {
                NativeAdManager.getAdManager().destroyAd(nativeAd!!)
            }
        } catch (ex: Exception) {
            AnalyticsTracker.logEvent("native_ads_destroyMaxAd_crash")
        }
        nativeAd = null
        AdInitializer.setNativeAdListener(null)
    }

    /**
     * Ads are released before finish, so their views and manager state do not outlive the
     * activity. The locker-shown flag is cleared here as well as in onDestroy.
     */
    private fun finishLocker() {
        releaseAdViews()
        finish()
        overridePendingTransition(0, R.anim.locker_exit)
        TopAppManager.getInstance(this).onLockerHidden()
    }
}
