/*
 * Posts JSON requests to feature endpoints under a container path on BASE_PATH and wraps each
 * outcome in a Response instead of throwing for HTTP or I/O failures. init must be called first,
 * because it stores containerID, which getFeature, doSearch and doNext read when building their
 * URLs. All four methods follow one path: serialize the request with the configured gson, open a
 * connection through ServiceHttpClient, add the x-api-key header, connect, write the body and read
 * the status code. They then either build an error or parse the body with a plain Gson, and
 * finally disconnect on every exit, including returns from inside the try.
 */
package io.pellelin.reco.internal

import android.content.Context
import android.util.Log
import androidx.annotation.NonNull
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.pellelin.reco.api.DoNextRequest
import io.pellelin.reco.api.DoSearchRequest
import io.pellelin.reco.api.FeatureResponse
import io.pellelin.reco.api.InitRequest
import io.pellelin.reco.api.InitResponse
import io.pellelin.reco.utils.AnnotationExclusionStrategy
import io.pellelin.reco.utils.SingletonHolder
import io.pellelin.reco.utils.UriUtils
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection

private const val BASE_PATH = "https://api.service.example/v1"

/**
 * The constructor is private, so instances come from the companion, which hands ::CoreApiClient to
 * SingletonHolder.
 */
internal class CoreApiClient private constructor (@NonNull val context: Context) {

    @NonNull
    private val serviceHttpClient: ServiceHttpClient = ServiceHttpClient.getInstance(context)
    /**
     * Only init sets this. If getFeature, doSearch or doNext reads it earlier,
     * UninitializedPropertyAccessException is thrown before any connection is opened, because the
     * URL is built outside the try blocks.
     */
    private lateinit var containerID: String
    /**
     * Used only to serialize outgoing requests, so AnnotationExclusionStrategy affects request
     * bodies. Responses are parsed with a new Gson() and are not filtered by it.
     */
    private val gson = GsonBuilder()
            .setExclusionStrategies(AnnotationExclusionStrategy())
            .create()

    companion object : SingletonHolder<CoreApiClient, Context>(::CoreApiClient) {
        private const val BASE_PATH_CONTAINER = "container"
    }

    /**
     * Calling init again replaces containerID, so later calls go to the new container.
     */
    fun init(containerID: String, request: InitRequest): Response<InitResponse> {
        this.containerID = containerID
        // The segments passed here are BASE_PATH, "container", the ID and "features"; the other
        // methods add a feature ID as a fifth segment.
        val url = UriUtils.buildUri(BASE_PATH, BASE_PATH_CONTAINER, containerID, "features")
        var conn: HttpsURLConnection? = null
        val headerMap = hashMapOf<String, String>()
        headerMap["x-api-key"] = "apiKey"
        val postData = gson.toJson(request)
        Log.d(ServiceHttpClient.TAG, "POST: $postData")
        // The length handed to openConnectionWithJson is the UTF-8 byte count, not the string
        // length. For example, {"a":"é"} is 9 characters but 10 bytes.
        val postDataBytes = postData.toByteArray(Charsets.UTF_8)

        try {
            conn = serviceHttpClient.openConnectionWithJson(url, postDataBytes.size, ServiceHttpClient.HttpMethod.POST)
            serviceHttpClient.setRequestHeaders(conn, headerMap)
            // Headers are set before connect() because HttpURLConnection does not allow request
            // properties to change once connected. The body is written and flushed before
            // responseCode is read, and reading it waits for the server's reply.
            conn.connect()
            conn.outputStream.apply {
                write(postDataBytes)
                flush()
            }
            // Reading the status can throw IOException. This line sits outside the inner try, so
            // that case reaches the outer catch and becomes NETWORK_ERROR without the parse error
            // code.
            val responseCode: Int = conn.responseCode
            return try {
                Log.d(ServiceHttpClient.TAG, "Response Code: $responseCode")
                // 204 and every 4xx and 5xx status are mapped to errors here. Every other status
                // is read and parsed as an InitResponse.
                when (responseCode) {
                    // 500 also falls in 400..599, but this branch is tested first, so a 500
                    // carries the fixed message "Server Internal Error" rather than the server's
                    // reason phrase.
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "Server Internal Error"))
                    HttpURLConnection.HTTP_NO_CONTENT -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "No Content"))
                    in 400..599 -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, conn.responseMessage))
                    else -> {
                        // No charset is given to InputStreamReader, so the body is decoded with
                        // the platform default charset, which is UTF-8 on Android.
                        val responseStream = serviceHttpClient.getInputStreamFrom(conn)
                        val responseReader = InputStreamReader(responseStream)
                        // Gson.fromJson throws JsonSyntaxException or JsonIOException for
                        // malformed or unreadable JSON. Both are unchecked, so they land in the
                        // INTERNAL_ERROR branch below, not the NETWORK_ERROR one.
                        val response = Gson().fromJson(responseReader, InitResponse::class.java)
                        Response.createAsSuccess(response)
                    }
                }
            } catch (ex: Exception) {
                // Covers failures while reading the status message or the body. IOException maps
                // to NETWORK_ERROR and anything else to INTERNAL_ERROR, and both are tagged
                // HTTP_RESPONSE_PARSE_ERROR.
                when (ex) {
                    is IOException -> Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                    else -> Response.createAsError(ResponseCode.INTERNAL_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                }
            }
        } catch (ex: IOException) {
            // Reached when opening, connecting, writing the body or reading the status fails with
            // IOException. Non-IO exceptions from those steps are not caught here and propagate to
            // the caller.
            return Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex))
        } finally {
            // conn is still null if openConnectionWithJson throws, hence the ?. call.
            conn?.disconnect()
        }
    }

    /**
     * Sends an InitRequest body to one feature, identified by id, within the container stored by
     * init. Status handling and error mapping match init, but the body is parsed as
     * FeatureResponse.
     */
    fun getFeature(id: String, request: InitRequest): Response<FeatureResponse> {
        val url = UriUtils.buildUri(BASE_PATH, BASE_PATH_CONTAINER, containerID, "features", id)
        var conn: HttpsURLConnection? = null
        val headerMap = hashMapOf<String, String>()
        headerMap["x-api-key"] = "apiKey"
        val postData = gson.toJson(request)
        Log.d(ServiceHttpClient.TAG, "POST: $postData")
        val postDataBytes = postData.toByteArray(Charsets.UTF_8)

        try {
            conn = serviceHttpClient.openConnectionWithJson(url, postDataBytes.size, ServiceHttpClient.HttpMethod.POST)
            serviceHttpClient.setRequestHeaders(conn, headerMap)
            conn.connect()
            conn.outputStream.apply {
                write(postDataBytes)
                flush()
            }
            val responseCode: Int = conn.responseCode
            return try {
                Log.d(ServiceHttpClient.TAG, "Response Code: $responseCode")
                // Example: a 404 gives SERVER_ERROR carrying 404 and the server's reason phrase
                // from responseMessage. A 204 is also reported as an error, even though HTTP
                // counts it as success.
                when (responseCode) {
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "Server Internal Error"))
                    HttpURLConnection.HTTP_NO_CONTENT -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "No Content"))
                    in 400..599 -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, conn.responseMessage))
                    else -> {
                        val responseStream = serviceHttpClient.getInputStreamFrom(conn)
                        val responseReader = InputStreamReader(responseStream)
                        val response = Gson().fromJson(responseReader, FeatureResponse::class.java)
                        Response.createAsSuccess(response)
                    }
                }
            } catch (ex: Exception) {
                when (ex) {
                    is IOException -> Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                    else -> Response.createAsError(ResponseCode.INTERNAL_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                }
            }
        } catch (ex: IOException) {
            return Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Same flow as getFeature with a DoSearchRequest body. Both post to the same
     * features/featureID URL, so only the serialized body differs between the two calls.
     */
    fun doSearch(featureID: String, request: DoSearchRequest): Response<FeatureResponse> {
        val url = UriUtils.buildUri(BASE_PATH, BASE_PATH_CONTAINER, containerID, "features", featureID)
        var conn: HttpsURLConnection? = null
        val headerMap = hashMapOf<String, String>()
        headerMap["x-api-key"] = "apiKey"
        val postData = gson.toJson(request)
        Log.d(ServiceHttpClient.TAG, "POST: $postData")
        val postDataBytes = postData.toByteArray(Charsets.UTF_8)

        try {
            conn = serviceHttpClient.openConnectionWithJson(url, postDataBytes.size, ServiceHttpClient.HttpMethod.POST)
            serviceHttpClient.setRequestHeaders(conn, headerMap)
            conn.connect()
            conn.outputStream.apply {
                write(postDataBytes)
                flush()
            }
            val responseCode: Int = conn.responseCode
            return try {
                Log.d(ServiceHttpClient.TAG, "Response Code: $responseCode")
                when (responseCode) {
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "Server Internal Error"))
                    // A 204 response has no body, so it is turned into an error before any read of
                    // the input stream is attempted.
                    HttpURLConnection.HTTP_NO_CONTENT -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "No Content"))
                    in 400..599 -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, conn.responseMessage))
                    else -> {
                        val responseStream = serviceHttpClient.getInputStreamFrom(conn)
                        val responseReader = InputStreamReader(responseStream)
                        val response = Gson().fromJson(responseReader, FeatureResponse::class.java)
                        Response.createAsSuccess(response)
                    }
                }
            } catch (ex: Exception) {
                when (ex) {
                    is IOException -> Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                    else -> Response.createAsError(ResponseCode.INTERNAL_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                }
            }
        } catch (ex: IOException) {
            return Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Same flow as doSearch with a DoNextRequest body posted to the same features/featureID URL.
     * The request JSON is also logged under the "DoNext" tag.
     */
    fun doNext(featureID: String, request: DoNextRequest): Response<FeatureResponse> {
        val url = UriUtils.buildUri(BASE_PATH, BASE_PATH_CONTAINER, containerID, "features", featureID)
        var conn: HttpsURLConnection? = null
        val headerMap = hashMapOf<String, String>()
        headerMap["x-api-key"] = "apiKey"
        val postData = gson.toJson(request)
        Log.d("DoNext", postData)
        Log.d(ServiceHttpClient.TAG, "POST: $postData")
        val postDataBytes = postData.toByteArray(Charsets.UTF_8)

        try {
            conn = serviceHttpClient.openConnectionWithJson(url, postDataBytes.size, ServiceHttpClient.HttpMethod.POST)
            serviceHttpClient.setRequestHeaders(conn, headerMap)
            conn.connect()
            conn.outputStream.apply {
                write(postDataBytes)
                flush()
            }
            val responseCode: Int = conn.responseCode
            return try {
                Log.d(ServiceHttpClient.TAG, "Response Code: $responseCode")
                when (responseCode) {
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "Server Internal Error"))
                    HttpURLConnection.HTTP_NO_CONTENT -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, "No Content"))
                    in 400..599 -> Response.createAsError(ResponseCode.SERVER_ERROR, ResponseError.createWithHttpResponseCode(responseCode, conn.responseMessage))
                    else -> {
                        val responseStream = serviceHttpClient.getInputStreamFrom(conn)
                        val responseReader = InputStreamReader(responseStream)
                        val response = Gson().fromJson(responseReader, FeatureResponse::class.java)
                        Response.createAsSuccess(response)
                    }
                }
            } catch (ex: Exception) {
                when (ex) {
                    is IOException -> Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                    else -> Response.createAsError(ResponseCode.INTERNAL_ERROR, ResponseError(ex, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
                }
            }
        } catch (ex: IOException) {
            return Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(ex))
        } finally {
            // Each call gets its own connection from openConnectionWithJson and releases it here,
            // so nothing but containerID is kept between calls.
            conn?.disconnect()
        }
    }
}
