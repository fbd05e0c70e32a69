/*
 * Lists request outcomes; Response treats only SUCCESS as a success.
 */
package io.pellelin.reco.internal

internal enum class ResponseCode {
    SUCCESS,
    CANCEL,
    NETWORK_ERROR,
    SERVER_ERROR,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR,
}
