/*
 * Exercises the biometric bridge from Dart. The support and enablement checks read the settings
 * made on ShadowBiometricManager, while requestFingerprint leaves a prompt open whose outcome
 * reaches Dart later. Replies are gathered in a list, so a test sees both when an answer arrives
 * and that only one arrives. Success and failure both come as a two-item list of a flag and a
 * localized message.
 */
package app.nativebridge

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import io.flutter.plugin.common.MethodChannel
import net.obnolin.applocker.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import testing.FlutterHost
import testing.freshProcess
import testing.FlutterHost.Companion.NATIVE

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {
    @Before
    fun setUp() = freshProcess()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The host and the shadow are created when JUnit builds the test instance, which happens
     * before setUp runs freshProcess.
     */
    private val host = FlutterHost()
    private val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    /** Every reply Dart gets to one requestFingerprint call. */
    private fun requestFingerprint(): MutableList<Any?> {
        // Error and notImplemented replies are recorded as strings, so every kind of answer lands
        // in the same list.
        val replies = mutableListOf<Any?>()
        host.messenger.sendFromDart(NATIVE, "requestFingerprint", emptyMap<String, Any?>(), object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
            override fun notImplemented() { replies += "notImplemented" }
        })
        // One idle shows the prompt; the list is returned while the prompt is still open and fills
        // in later.
        FlutterHost.idle()
        return replies
    }

    @Test
    fun dartChecksFingerprintAndThePromptAnswers() {
        biometrics.setCanAuthenticate(false)
        assertEquals(false, host.call(NATIVE, "isSupportFingerprint").value)
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals("hardware, nothing enrolled", true, host.call(NATIVE, "isSupportFingerprint").value)
        // The same state is not enabled: this turns true only after the authenticator type is
        // cleared and canAuthenticate is set.
        assertEquals(false, host.call(NATIVE, "isFingerprintEnabled").value)
        biometrics.setAuthenticatorType(0)
        biometrics.setCanAuthenticate(true)
        assertEquals(true, host.call(NATIVE, "isFingerprintEnabled").value)

        val replies = requestFingerprint()
        // Nothing is replied while the prompt waits.
        assertEquals(emptyList<Any?>(), replies)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        FlutterHost.idle()
        assertEquals(listOf(listOf(true, app.getString(R.string.fingerprint_succeeded))), replies)
    }

    @Test
    fun promptRepliesOnceWithItsReason() {
        biometrics.setCanAuthenticate(true)
        val failedThenRight = requestFingerprint()
        // A rejected finger sends no reply, so the later success is the only answer.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        FlutterHost.idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        FlutterHost.idle()
        assertEquals("a rejected finger leaves the prompt open",
            listOf(listOf(true, app.getString(R.string.fingerprint_succeeded))), failedThenRight)

        val lockedOut = requestFingerprint()
        // A lockout error closes the session with false and the lockout message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
        FlutterHost.idle()
        assertEquals(listOf(listOf(false, app.getString(R.string.fingerprint_lockout))), lockedOut)
    }
}
