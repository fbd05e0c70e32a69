package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName
import io.pellelin.reco.models.context.InitContext

/**
 * This class represents the request data to send to the init API endpoint.
 *
 * @property visitorID The unique identifier of the visitor.
 * @property initContext The context of the current visit.
 *
 */
data class InitRequest(
    @SerializedName("visitor_id")
    val visitorID: String,
    @SerializedName("context")
    val initContext: InitContext
)
