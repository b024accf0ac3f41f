@file:JvmName("InstanceHelper")

package app.core

import remoteconfig.RemoteConfigClient

/**
 * Returns the shared [RemoteConfigClient] instance.
 */
val ConfigSource.sdkInstance: RemoteConfigClient
    get() = RemoteConfigClient.getInstance()
