/*
 * Collects app, device, OS, locale, screen and time zone details from an Android Context into one
 * Gson-serializable object. The init block fills these fields once, at construction, from the
 * package manager, secure settings, Build constants and display metrics. writeKey and view start
 * null and are not set here. The companion passes this constructor to SingletonHolder.
 */
package io.pellelin.reco.models.context

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.icu.util.TimeZone
import android.os.Build
import android.provider.Settings
import androidx.annotation.NonNull
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.annotations.SerializedName
import io.pellelin.reco.api.View
import io.pellelin.reco.internal.Exclude
import io.pellelin.reco.utils.SingletonHolder
import kotlin.math.roundToInt

@SuppressLint("HardwareIds")
data class InitContext(@NonNull @Exclude val context: Context) {

    companion object : SingletonHolder<InitContext, Context>(::InitContext)

    @SerializedName("writeKey") var writeKey: String? = null
    @SerializedName("app") var app: App?
    @SerializedName("device") var device: Device?
    @SerializedName("os") var os: OS?
    @SerializedName("locale") var locale: String?
    @SerializedName("screen") var screen: Screen?
    @SerializedName("timezone") var timeZone: String?
    @SerializedName("view") var view: View? = null

    init {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
        // build is the long version code turned into text, and a null versionName becomes an empty
        // string.
        app = App(
            PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
            context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
            packageInfo.packageName,
            packageInfo.versionName ?: "",
        )
        device = Device(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            Build.MANUFACTURER, Build.MODEL, Build.DEVICE,
            "Android"
        )
        os = OS("Android", Build.VERSION.SDK_INT.toString())
        // Takes the first locale in the configuration's list and stores its human-readable display
        // name rather than a language tag.
        locale = context.resources.configuration.locales[0].displayName

        // Screen size is reported in density-independent pixels
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val factor = metrics.density

        // Each side is px divided by density, rounded; for example, 1080 px at density 2.625 gives
        // 411 dp.
        screen = Screen(
            (width / factor).roundToInt(),
            (height / factor).roundToInt()
        )

        timeZone = TimeZone.getDefault().id
    }

}
