package io.pellelin.reco.utils

import android.net.Uri

/**
 * Builds the request URIs: path segments and query parameters are encoded by Uri.Builder.
 */
object UriUtils {

    /**
     * Appends each segment to the base's path, so ("https://h/v1", "a", "b") gives https://h/v1/a/b.
     */
    fun buildUri(base: String, vararg segments: String): Uri {
        val builder = Uri.parse(base).buildUpon()
        segments.forEach { builder.appendPath(it) }
        return builder.build()
    }

    fun appendQueryParams(uri: Uri, queryParams: Map<String, String>): Uri {
        val builder = uri.buildUpon()
        queryParams.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build()
    }

    fun appendQueryParams(uri: String, queryParams: Map<String, String>): Uri =
        appendQueryParams(Uri.parse(uri), queryParams)
}
