/*
 * Stand-in of the recommendation API, for the example and the tests: not the real service. An
 * HTTPS server on the JDK's com.sun.net.httpserver, on 127.0.0.1:443 (stubs/hosts maps
 * api.service.example there), with the self-signed certificate of stubs/api-keystore.p12. It
 * serves the two routes that CoreApiClient calls from a data file,
 * {"containers": {"<cid>": [feature, ...]}}, and computes each answer from the request and data.
 */
package io.pellelin.reco.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class RecoApiServer(dataFile: File) {

    private val containers: JsonObject =
        JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonObject("containers")

    /** The containers of the data file, in its order. */
    val containerIDs: List<String> get() = containers.keySet().toList()

    /** Every request received, in order. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    class Request(val userAgent: String?, val body: JsonObject)

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    /**
     * Starts serving, and makes this JVM's HTTPS connections trust the stand-in's certificate.
     */
    fun start() {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/api-keystore.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD)
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(keyStore)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, trust.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/v1/container/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val started = System.currentTimeMillis()
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        requests.add(Request(exchange.requestHeaders.getFirst("User-Agent"), body))
        // /v1/container/{cid}/features[/{fid}]
        val path = exchange.requestURI.path.trim('/').split('/')
        val containerID = path.getOrNull(2)
        val features = containers.getAsJsonArray(containerID)

        val (code, answer) = when {
            path.size !in 4..5 || path[3] != "features" -> 404 to error("no route ${exchange.requestURI.path}")
            features == null -> 404 to error("container $containerID not found")
            path.size == 4 -> 200 to JsonObject().apply {
                add("visitor_id", body.get("visitor_id"))
                add("features", features)
            }
            else -> {
                val feature = features.map { it.asJsonObject }.find { it.get("id").asString == path[4] }
                // An unknown feature is told in the answer's error field, which the SDK hands on.
                if (feature == null) {
                    200 to error("feature ${path[4]} not found in container $containerID")
                } else {
                    200 to JsonObject().apply {
                        add("data", answerFor(feature, body))
                        add("error", JsonNull.INSTANCE)
                    }
                }
            }
        }
        answer.addProperty("time_used", System.currentTimeMillis() - started)

        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * The feature as stored, or, by the body's type, its products filtered: "keywords" keeps those
     * whose name or description holds a keyword and lists the keywords that matched; "next" leaves
     * out the product that the context's view names.
     */
    private fun answerFor(stored: JsonObject, body: JsonObject): JsonObject {
        val type = body.get("type")?.asString ?: return stored
        val feature = stored.deepCopy()
        val results = feature.getAsJsonObject("results")
        val products = results.getAsJsonArray("data").map { it.asJsonObject }
        when (type) {
            "keywords" -> {
                val keywords = body.getAsJsonObject("properties").getAsJsonArray("keywords").map { it.asString }
                fun matches(product: JsonObject, keyword: String) = listOf("name", "description").any {
                    product.text(it).contains(keyword, ignoreCase = true)
                }
                results.add("data", jsonArray(products.filter { p -> keywords.any { matches(p, it) } }))
                results.add("keyword_trends", jsonArray(keywords.filter { k -> products.any { matches(it, k) } }))
            }
            "next" -> {
                val viewed = body.getAsJsonObject("context").getAsJsonObject("view")?.text("id")
                results.add("data", jsonArray(products.filter { it.text("id") != viewed }))
            }
        }
        return feature
    }

    private fun JsonObject.text(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun jsonArray(items: List<Any>) = JsonArray().apply {
        items.forEach { if (it is JsonElement) add(it) else add(it.toString()) }
    }

    private fun error(message: String) = JsonObject().apply {
        add("data", JsonNull.INSTANCE)
        addProperty("error", message)
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
