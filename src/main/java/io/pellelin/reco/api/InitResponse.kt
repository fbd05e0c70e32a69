package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName
import io.pellelin.reco.models.Feature

/**
 * This class represents the response data returned by the init API endpoint.
 *
 * @property visitorId The unique identifier of the visitor.
 * @property features The returned features.
 * @property timeUsed Time that the call to the API has taken.
 */
data class InitResponse(
        @SerializedName("visitor_id")
        val visitorId: String,
        @SerializedName("features")
        val features: List<Feature>,
        @SerializedName("time_used")
        val timeUsed: Long
)
