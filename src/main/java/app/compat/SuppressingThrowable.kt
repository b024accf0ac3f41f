/*
 * Attaches one throwable to another as suppressed. It uses addSuppressed when the SDK level, read
 * by reflection, is at least 19 or cannot be read, and otherwise defers to the parent class.
 */
package app.compat

import app.platform.ThrowableSuppressor

internal open class SuppressingThrowable : ThrowableSuppressor() {
    private object SdkVersion {
        val sdkInt: Int? by lazy {
            try {
                val field = Class.forName("android.os.Build\$VERSION").getField("SDK_INT")
                (field.get(null) as? Int)
                    ?.takeIf { it > 0 }
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * A null level counts as new enough; it comes from a failed lookup or a non-positive value.
     */
    private fun isAtLeastSdk(sdkInt: Int) = SdkVersion.sdkInt == null || SdkVersion.sdkInt!! >= sdkInt

    override fun suppress(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }
}
