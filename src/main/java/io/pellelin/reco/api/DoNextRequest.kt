/*
 * Request body asking for the next step, sent with a visitor ID and visit context that Gson
 * serializes.
 */
package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName
import io.pellelin.reco.models.context.InitContext

/**
 * type defaults to "next", so callers pass only the visitor and context.
 */
data class DoNextRequest(
    @SerializedName("visitor_id")
    val visitorID: String,
    @SerializedName("context")
    val initContext: InitContext,
    @SerializedName("type")
    val type: String = "next"
)
