/*
 * Wraps an operation's outcome as a code plus optional data and error details. The companion
 * factories build instances, and every success without data shares one object.
 */
package io.pellelin.reco.internal

internal class Response<T>(
    val responseCode: ResponseCode,
    val responseData: T?,
    val errorData: ResponseError,
) {

    fun isSuccess(): Boolean {
        return responseCode == ResponseCode.SUCCESS
    }

    fun isNetworkError(): Boolean {
        return responseCode == ResponseCode.NETWORK_ERROR
    }

    fun isServerError(): Boolean {
        return responseCode == ResponseCode.SERVER_ERROR
    }

    companion object {
        /**
         * Its data is null, so the unchecked cast to any Response<T> never exposes a value of the
         * wrong type.
         */
        private val EMPTY_RESULT_SUCCESS: Response<*> = Response<Any>(
            ResponseCode.SUCCESS,
            null,
            ResponseError.DEFAULT,
        )

        fun <T> createAsError(responseCode: ResponseCode, errorData: ResponseError): Response<T> {
            // Error responses must carry a non-success code. Passing SUCCESS throws AssertionError
            // rather than building a success with no data.
            if (responseCode == ResponseCode.SUCCESS) {
                throw AssertionError()
            }
            return Response(responseCode, null, errorData)
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> createAsSuccess(responseData: T?): Response<T> {
            // For example, createAsSuccess<String>(null) and createAsSuccess<Int>(null) both
            // return the same shared object.
            return if (responseData == null) {
                EMPTY_RESULT_SUCCESS as Response<T>
            } else {
                Response(ResponseCode.SUCCESS, responseData, ResponseError.DEFAULT)
            }
        }
    }
}
