/*
 * Reads the container id from the application's manifest metadata and wraps it as
 * SdkConfiguration, returning null when it can't be read.
 */
package io.pellelin.reco.internal

import android.content.Context
import android.content.pm.PackageManager

private const val CONTAINER_ID = "io.pellelin.reco.CONTAINER_ID"

internal class SdkConfigurationParser {

    fun parse(context: Context): SdkConfiguration? {
        // Any exception, such as an unknown package or a null metadata bundle, becomes null; a
        // missing key also yields null through the safe call.
        return runCatching {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                .getString(CONTAINER_ID)
                ?.let { SdkConfiguration(containerId = it) }
        }.getOrNull()
    }
}
