/*
 * Stand-in for androidx.core's PackageInfoCompat, which no registry here serves: only the member
 * that InitContext calls. It is compiled with the SDK's main code.
 */
package androidx.core.content.pm

import android.content.pm.PackageInfo

object PackageInfoCompat {

    /**
     * The version code as one number: versionCodeMajor in the upper 32 bits, versionCode below.
     */
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo): Long = info.longVersionCode
}
