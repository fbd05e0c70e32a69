/*
 * Checks the visitor ID that the SDK keeps under visitor_id in the reco_sdk preferences. With none
 * stored, it makes a UUID, saves it and sends it with every request; with one stored, it sends
 * that one. Each request also carries the device ID and the package name in its context.
 */
package io.pellelin.reco

import android.content.Context
import io.pellelin.reco.internal.PellelinReco
import io.pellelin.reco.models.Feature
import io.pellelin.reco.models.Product
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * This is the preferences file the SDK keeps its visitor ID in; the tests read and write it
 * directly.
 */
private fun prefs() = app.getSharedPreferences("reco_sdk", Context.MODE_PRIVATE)

/** Each runs in a JVM of its own, as the SDK reads the visitor ID once a process. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class NewVisitorTest {

    @Test
    fun aVisitorIDIsMadeKeptAndSentWithEveryRequestWithTheContext() {
        withStandIn("shop-1") { server ->
            callBack<List<Feature>> { PellelinReco.init(app, callback = it) }
            callBack<List<Product>> { PellelinReco.getProductList(app, "top-1", it) }

            val stored = prefs().getString("visitor_id", null)!!
            // Throws unless the stored ID is a well-formed UUID.
            UUID.fromString(stored)
            // One request comes from init and one from getProductList.
            assertEquals(2, server.requests.size)
            for (request in server.requests) {
                assertEquals(stored, request.body.get("visitor_id").asString)
                val context = request.body.getAsJsonObject("context")
                // The ANDROID_ID that prepareHost wrote is what the context sends as the device
                // ID.
                assertEquals("5f2b9c0e7a1d4e63", context.getAsJsonObject("device").get("id").asString)
                assertEquals(app.packageName, context.getAsJsonObject("app").get("namespace").asString)
                assertTrue(request.userAgent!!.startsWith("${app.packageName}/"))
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StoredVisitorTest {

    @Test
    fun aStoredVisitorIDIsTheOneSent() {
        // commit writes at once, so the ID is there before the SDK's first read in this process.
        prefs().edit().putString("visitor_id", "visitor-from-last-run").commit()
        withStandIn("shop-1") { server ->
            callBack<List<Feature>> { PellelinReco.init(app, callback = it) }
            assertEquals("visitor-from-last-run", server.requests.single().body.get("visitor_id").asString)
        }
    }
}
