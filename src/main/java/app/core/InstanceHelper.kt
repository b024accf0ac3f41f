@file:JvmName("InstanceHelper")

package app.core

import app.sdk.SdkClient

/**
 * Returns the shared [SdkClient] instance.
 */
val ConfigSource.sdkInstance: SdkClient
    get() = SdkClient.getInstance()
