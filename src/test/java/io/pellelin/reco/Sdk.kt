package io.pellelin.reco

import io.pellelin.reco.example.prepareHost
import io.pellelin.reco.stub.RecoApiServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

val app get() = RuntimeEnvironment.getApplication()

/** Does the host's part with this container in the manifest, and starts the stand-in API. */
fun startStandIn(manifestContainerID: String?): RecoApiServer {
    prepareHost(app, manifestContainerID)
    return RecoApiServer(File("stubs/reco-api.json")).apply { start() }
}

/** Runs a test against the stand-in, stopped at the end. */
fun withStandIn(manifestContainerID: String?, test: (RecoApiServer) -> Unit) {
    val server = startStandIn(manifestContainerID)
    try {
        test(server)
    } finally {
        server.stop()
    }
}

/** Runs one call of the SDK from a coroutine, as an app does, and returns what its callback got. */
fun <T> callBack(call: suspend (callback: (String?, T?) -> Unit) -> Unit): Pair<String?, T?> {
    var result: Pair<String?, T?>? = null
    runBlocking { call { error, data -> result = error to data } }
    return result!!
}
