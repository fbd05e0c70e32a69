/*
 * Builds a User-Agent string from the host app's package name and version, a fixed SDK version,
 * the Android release, the default locale and the device model and build id. Package info is
 * looked up again on each call.
 */
package io.pellelin.reco.internal

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

internal class UserAgentGenerator(private val context: Context) {
    private fun getPackageInfo(): PackageInfo? {
        try {
            return context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown own package is rethrown unchecked, so getUserAgent fails rather than
            // using the defaults.
            throw RuntimeException(e)
        }
    }

    fun getUserAgent(): String {
        val packageName = getPackageInfo()?.packageName ?: DEFAULT_PACKAGE_NAME
        // PackageInfo.versionName may be null, in which case UNKNOWN is used.
        val versionName = getPackageInfo()?.versionName ?: DEFAULT_VERSION_NAME

        val locale = Locale.getDefault()
        // Fixed literal; it is not read from build metadata.
        val sdkVersion = "1.0.0"

        // Example: app.id/2.1 PellelinAdsNetworkSDK/1.0.0 (Linux; U; Android 14; en-US; <model>
        // Build/<id>). An empty locale country leaves "en-".
        return "$packageName/$versionName PellelinAdsNetworkSDK/$sdkVersion " +
            "(Linux; U; Android ${Build.VERSION.RELEASE}; " +
            "${locale.language}-${locale.country}; " +
            "${Build.MODEL} Build/${Build.ID})"
    }

    companion object {
        private const val DEFAULT_PACKAGE_NAME = "UNKNOWN"
        private const val DEFAULT_VERSION_NAME = "UNKNOWN"
    }
}
