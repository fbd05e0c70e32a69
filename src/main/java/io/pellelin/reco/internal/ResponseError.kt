package io.pellelin.reco.internal

/**
 * Tells what went wrong with a request. message is the text that PellelinReco hands to a failing
 * callback: the exception as text, or the HTTP status code with its text.
 */
internal class ResponseError private constructor(
    val message: String,
    val errorCode: ErrorCode?,
) {

    constructor(exception: Exception, errorCode: ErrorCode? = null) : this(exception.toString(), errorCode)

    enum class ErrorCode {
        HTTP_RESPONSE_PARSE_ERROR,
    }

    companion object {
        /**
         * Goes with every success. Its message is read only when a success carries no data, that
         * is when the server answered with an empty body.
         */
        val DEFAULT = ResponseError("The server returned no data", null)

        fun createWithHttpResponseCode(code: Int, message: String): ResponseError =
            ResponseError("HTTP $code: $message", null)
    }
}
