/*
 * Gson result wrapper for one feature.
 */
package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName
import io.pellelin.reco.models.Feature

/**
 * All three fields are nullable, so a missing data, time_used or error key gives null.
 */
data class FeatureResponse(
    @SerializedName("data")
    val data: Feature?,
    @SerializedName("time_used")
    val timeUsed: Long?,
    @SerializedName("error")
    val error: String?
)
