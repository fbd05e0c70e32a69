/*
 * Sends HTTPS requests and turns each reply into a Response of a reified type. Every request
 * method follows the same order. It opens a connection through an open* helper, which sets the
 * method, timeouts, gzip and the user agent. It then applies the caller's headers, connects, and
 * writes a body if there is one. Finally it hands the connection to getServiceResponse, which maps
 * the status code to an error or parses the body with Gson. IOExceptions during the exchange
 * become NETWORK_ERROR responses, and the finally blocks disconnect whatever connection was
 * opened.
 */
package io.pellelin.reco.internal

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import io.pellelin.reco.utils.SingletonHolder
import io.pellelin.reco.utils.UriUtils
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

internal class ServiceHttpClient(private val context: Context) {

    /**
     * Built once from the context; getUserAgent is asked again for every connection opened below.
     */
    private var userAgentGenerator: UserAgentGenerator = UserAgentGenerator(context)
    val gson = Gson()

    /**
     * Both timeouts start at 10 * 1000 = 10000 ms and are applied by each of the four open*
     * helpers.
     */
    private var connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS
    private var readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS

    /**
     * Sends the map as a form-encoded body; an empty map gives a zero-byte body with
     * Content-Length 0. Caller headers are set after the defaults and before connect(), because
     * HttpURLConnection rejects request properties once connected.
     */
    @WorkerThread
    inline fun <reified T> post(uri: Uri, requestHeaders: Map<String, String>, postData: Map<String, String>): Response<T> {
        val postDataBytes = convertPostDataToBytes(postData)
        var conn: HttpsURLConnection? = null
        return try {
            // The uri must be https, or openHttpsConnection throws IllegalArgumentException; the
            // catch below does not handle that, so it reaches the caller.
            conn = openPostConnection(uri, postDataBytes.size)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            val os = conn.outputStream
            os.write(postDataBytes)
            os.flush()

            // A 4xx or 5xx status is not thrown here; getServiceResponse turns it into an error
            // Response.
            getServiceResponse(conn)

        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            // conn is still null when opening failed, so only a connection that was actually
            // opened is disconnected.
            conn?.disconnect()
        }
    }

    /**
     * Logs the body, then sends the string unchanged as application/json.
     */
    @WorkerThread
    inline fun <reified T> postWithJson(uri: Uri, requestHeaders: Map<String, String>, postData: String): Response<T> {
        Log.d(TAG, "POST: $postData")
        // Content-Length is the UTF-8 byte count, not the character count: "é" is one character
        // but two bytes.
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        return try {
            conn = openConnectionWithJson(uri, postDataBytes.size, HttpMethod.POST)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            val os = conn.outputStream
            os.write(postDataBytes)
            os.flush()

            getServiceResponse(conn)
        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Same sequence as postWithJson with PUT and without logging the body.
     */
    @WorkerThread
    inline fun <reified T> putWithJson(uri: Uri, requestHeaders: Map<String, String>, postData: String): Response<T> {
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        return try {
            conn = openConnectionWithJson(uri, postDataBytes.size, HttpMethod.PUT)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            val os = conn.outputStream
            os.write(postDataBytes)
            os.flush()

            getServiceResponse(conn)

        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Generalizes the JSON senders to any HttpMethod; the body is written whichever method is
     * passed.
     */
    @WorkerThread
    inline fun <reified T> sendRequestWithJson(method : HttpMethod, uri: Uri,
                           requestHeaders: Map<String, String>, postData: String): Response<T> {
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        return try {

            conn = openConnectionWithJson(uri, postDataBytes.size, method)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            val os = conn.outputStream
            os.write(postDataBytes)
            os.flush()

            getServiceResponse(conn)

        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * The query params go onto the uri, and no body is written, so the response is read straight
     * after connect.
     */
    @WorkerThread
    inline fun <reified T> get(uri: Uri, requestHeaders: Map<String, String>, queryParams: Map<String, String>): Response<T> {
        val fullUri = UriUtils.appendQueryParams(uri, queryParams)
        var conn: HttpsURLConnection? = null
        return try {
            conn = openGetConnection(fullUri)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            getServiceResponse(conn)

        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends neither a body nor query params; only the headers vary.
     */
    @WorkerThread
    inline fun <reified T> delete(uri: Uri, requestHeaders: Map<String, String>): Response<T> {

        var conn: HttpsURLConnection? = null
        return try {
            conn = openDeleteConnection(uri)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()

            getServiceResponse(conn)

        } catch (e: IOException) {
            Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e))
        } finally {
            conn?.disconnect()
        }
    }


    /**
     * The public inline request methods can only call public members, so these helpers cannot be
     * made private.
     */
    @Throws(IOException::class)
    fun openPostConnection(uri: Uri, postDataSizeByte: Int): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            requestMethod = HttpMethod.POST.name
            doOutput = true
            // Because gzip is requested explicitly, the reply may arrive compressed;
            // getInputStreamFrom unwraps it.
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Must equal the number of bytes later written; every caller passes
            // postDataBytes.size.
            setRequestProperty("Content-Length", postDataSizeByte.toString())
        }
        return conn
    }

    @Throws(IOException::class)
    fun openConnectionWithJson(uri: Uri, postDataSizeByte: Int,
                               method: HttpMethod): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            requestMethod = method.name
            doOutput = true
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Content-Length", postDataSizeByte.toString())
        }
        return conn
    }


    @Throws(IOException::class)
    fun openGetConnection(uri: Uri): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        Log.d(TAG, userAgentGenerator.getUserAgent())
        conn.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            requestMethod = HttpMethod.GET.name
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
        }
        return conn
    }

    @Throws(IOException::class)
    fun openDeleteConnection(uri: Uri): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            requestMethod = HttpMethod.DELETE.name
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
        }
        return conn
    }

    /**
     * URL.openConnection gives an HttpsURLConnection for https URLs; a plain http URL is rejected
     * here instead of being sent unencrypted.
     */
    private fun openHttpsConnection(uri: Uri): HttpsURLConnection {
        Log.d(TAG, uri.toString())
        val urlConnection = URL(uri.toString()).openConnection()
        if (urlConnection is HttpsURLConnection) {
            return urlConnection
        } else {
            throw IllegalArgumentException(
                    "The scheme of the server url must be https.${uri}")
        }
    }

    /**
     * Takes the encoded query string of the Uri that UriUtils builds from the map, so the form
     * body uses URL query encoding. A null query falls back to the empty array.
     */
    fun convertPostDataToBytes(postData : Map<String, String>): ByteArray {
        if (postData.isEmpty()) {
            return EMPTY_DATA
        }

        val uri = UriUtils.appendQueryParams("", postData)
        return try {
            uri.encodedQuery?.toByteArray()?: EMPTY_DATA
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }

    /**
     * setRequestProperty replaces any earlier value for the same key, so a caller header such as
     * Content-Type overrides the default set by the open* helper.
     */
    fun setRequestHeaders(conn: HttpsURLConnection, requestHeaders : Map<String, String>) {
        for (headerEntry in requestHeaders.entries) {
            conn.setRequestProperty(headerEntry.key, headerEntry.value)
        }
    }

    /**
     * T is reified so T::class.java can reach Gson. That class is erased, so a T of List<Foo> is
     * parsed without its element type.
     */
    @Throws(IOException::class)
    inline fun <reified T : Any?> getServiceResponse(conn: HttpsURLConnection): Response<T> {
        // This is read outside the try, so an IOException here skips the mapping below. It goes to
        // the calling method's catch, which reports NETWORK_ERROR without
        // HTTP_RESPONSE_PARSE_ERROR.
        val responseCode = conn.responseCode

        return try {
            Log.d(TAG, "Response Code: $responseCode")

            // Examples: a 500 gives SERVER_ERROR with a fixed message, a 404 gives SERVER_ERROR
            // with the server's reason phrase, and a 200 or 201 is parsed. The 500 test must come
            // before the >= 400 test, or its fixed message would never be used.
            if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Response.createAsError(ResponseCode.SERVER_ERROR,
                    ResponseError.createWithHttpResponseCode(
                        responseCode,
                        "Server Internal Error"
                    )
                )
            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // A 204 has no body to parse, so it is a success with no data rather than handed
                // to Gson.
                Response.createAsSuccess(null)
            } else if (responseCode >= 400) {
                Response.createAsError(ResponseCode.SERVER_ERROR,
                    ResponseError.createWithHttpResponseCode(
                        responseCode,
                        conn.responseMessage
                    )
                )
            } else {
                // Reached only for codes below 400 other than 204, so getInputStreamFrom returns
                // the normal input stream here.
                val inputStream = getInputStreamFrom(conn)
                val isr = InputStreamReader(inputStream)
                Response.createAsSuccess(Gson().fromJson(isr, T::class.java))
            }
        } catch (e: Exception) {
             // These are failures while reading or parsing. An IOException, such as a corrupt gzip
             // stream, maps to NETWORK_ERROR; anything else, such as a Gson syntax exception, maps
             // to INTERNAL_ERROR. Both carry HTTP_RESPONSE_PARSE_ERROR.
             if (e is IOException) {
                 Response.createAsError(ResponseCode.NETWORK_ERROR, ResponseError(e, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
             } else {
                 Response.createAsError(ResponseCode.INTERNAL_ERROR, ResponseError(e, ResponseError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR))
            }
        }
    }

    /**
     * Uses the error stream for codes of 400 and above, since the input stream does not carry the
     * body in that case.
     */
    fun getInputStreamFrom(conn: HttpsURLConnection) : InputStream {
        val responseCode = conn.responseCode

        val inputStream = if (responseCode < 400) conn.inputStream else conn.errorStream
        return if (isGzipUsed(conn)) GZIPInputStream(inputStream) else inputStream
    }

    /**
     * Checks every Content-Encoding value ignoring case, so "GZIP" also counts; a missing header
     * means the plain stream is used.
     */
    private fun isGzipUsed(conn: HttpsURLConnection): Boolean {
        val contentEncodings: List<String>? = conn.headerFields["Content-Encoding"]
        if (contentEncodings != null) {
            for (contentEncoding in contentEncodings) {
                if (contentEncoding.equals("gzip", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The constant names are used directly as the requestMethod strings.
     */
    enum class HttpMethod {
        POST, GET, DELETE, PUT
    }

    /**
     * Passes the constructor reference so the holder can create the client from a Context.
     */
    companion object: SingletonHolder<ServiceHttpClient, Context>(::ServiceHttpClient) {

        val TAG = ServiceHttpClient::class.simpleName
        private const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 10 * 1000
        private const val DEFAULT_READ_TIMEOUT_MILLIS = 10 * 1000
        /**
         * A shared zero-length array is returned for empty form data instead of allocating a new
         * one.
         */
        private val EMPTY_DATA = ByteArray(0)

        //base url
        const val CORE_API_SERVER_BASE_URI = "https://api.service.example/v1"

    }
}
