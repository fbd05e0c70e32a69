/*
 * Keyword search request body that Gson writes under the keys visitor_id, context and properties.
 */
package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName
import io.pellelin.reco.models.context.InitContext

/**
 * type defaults to "keywords", which marks this body as a keyword search.
 */
data class DoSearchRequest(
    @SerializedName("visitor_id")
    val visitorID: String,
    @SerializedName("context")
    val initContext: InitContext,
    @SerializedName("properties")
    val properties: DoSearchProperty,
    @SerializedName("type")
    val type: String = "keywords"
)
