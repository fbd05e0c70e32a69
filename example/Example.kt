/*
 * The SDK's example: an app's part under Robolectric, and every call of PellelinReco against the
 * stand-in API server, one printed line per call with the callback's error and data.
 *   mvn -B test -Dtest=Example [-Dreco.data=FILE] [-Dreco.container=ID] [-Dreco.keywords=a,b]
 */
package io.pellelin.reco.example

import android.app.Application
import android.os.Bundle
import android.provider.Settings
import io.pellelin.reco.internal.PellelinReco
import io.pellelin.reco.models.Feature
import io.pellelin.reco.models.Product
import io.pellelin.reco.stub.RecoApiServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * What the host gives an app: a device ID, and the container in the app manifest's meta-data
 * (none when containerID is null).
 */
fun prepareHost(app: Application, containerID: String?) {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d4e63")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
        Bundle().apply { putString("io.pellelin.reco.CONTAINER_ID", containerID) }
}

/** Callbacks arrive on the main thread, which runs on its own while the example waits. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class Example {

    @Test
    fun run() {
        val server = RecoApiServer(File(System.getProperty("reco.data", "stubs/reco-api.json")))
        val keywords = System.getProperty("reco.keywords", "shoe,dry").split(",")
        val app = RuntimeEnvironment.getApplication()
        prepareHost(app, System.getProperty("reco.container") ?: server.containerIDs.first())
        server.start()
        try {
            runBlocking {
                var features: List<Feature> = listOf()
                PellelinReco.init(app) { error, data -> show("init", error, data); features = data.orEmpty() }
                show("getContainerID", null, PellelinReco.getContainerID(app))
                features.firstOrNull()?.let { first ->
                    PellelinReco.getFeatureDetail(app, first.id) { error, data -> show("getFeatureDetail ${first.id}", error, data) }
                }
                var viewed: Product? = null
                for (feature in features.sortedBy { it.categoryID != Feature.CATEGORY_ID_TOP }) {
                    val id = feature.id
                    when (feature.categoryID) {
                        Feature.CATEGORY_ID_TOP -> PellelinReco.getProductList(app, id) { error, data ->
                            show("getProductList $id", error, data); viewed = viewed ?: data?.firstOrNull()
                        }
                        Feature.CATEGORY_ID_SEARCH -> PellelinReco.doSearch(app, id, keywords) { error, data -> show("doSearch $id $keywords", error, data) }
                        Feature.CATEGORY_ID_NEXT -> PellelinReco.doNext(app, id, viewed) { error, data -> show("doNext $id after ${viewed?.id}", error, data) }
                        Feature.CATEGORY_ID_CANVAS -> PellelinReco.doCanvas(app, id) { error, data -> show("doCanvas $id", error, data) }
                        Feature.CATEGORY_ID_AB_TESTING -> PellelinReco.abTesting(app, id) { error, data -> show("abTesting $id", error, data) }
                        Feature.CATEGORY_ID_EXTENSIONS -> PellelinReco.doExtension(app, id) { error, data -> show("doExtension $id", error, data) }
                    }
                }
            }
        } finally {
            server.stop()
        }
    }

    private fun show(call: String, error: String?, data: Any?) = println("$call: error=$error data=$data")
}
