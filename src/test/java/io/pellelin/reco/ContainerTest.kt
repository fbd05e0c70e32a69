/*
 * Checks where init takes its container from. With none in the manifest and none given, init fails
 * before any request. A container passed to init is used in place of the manifest's, and
 * getContainerID reports it afterwards.
 */
package io.pellelin.reco

import io.pellelin.reco.internal.PellelinReco
import io.pellelin.reco.models.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Each runs in a JVM of its own, as the SDK reads the manifest once a process. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class NoContainerTest {

    @Test
    fun initWithNoContainerFails() {
        withStandIn(null) { server ->
            assertEquals("Failed to init Reco SDK" to null, callBack<List<Feature>> { PellelinReco.init(app, callback = it) })
            assertNull(PellelinReco.getContainerID(app))
            // With no container, init never reaches the server, so nothing was recorded.
            assertEquals(0, server.requests.size)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class GivenContainerTest {

    @Test
    fun aContainerGivenToInitWinsOverTheManifests() {
        withStandIn("shop-0") {
            // The stand-in has no container shop-0, and answers 404.
            assertEquals("HTTP 404: Not Found" to null, callBack<List<Feature>> { PellelinReco.init(app, callback = it) })
            // The same process retries with shop-1 passed in, after the manifest's shop-0 got a
            // 404.
            val (error, features) = callBack<List<Feature>> { PellelinReco.init(app, "shop-1", it) }
            assertNull(error)
            assertEquals("shop-1", features!![0].containerID)
            // getContainerID now gives the container that init was handed, not the manifest's
            // shop-0.
            assertEquals("shop-1", PellelinReco.getContainerID(app))
        }
    }
}
