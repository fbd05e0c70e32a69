/*
 * Gson model of a capping rule tied to a strategy, with its active window, overall and per-user
 * thresholds, algorithm settings and a TimeFrame. The SerializedName annotations map snake_case
 * JSON keys to camelCase properties.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * startTime and endTime are read as java.util.Date, so the JSON dates must match Gson's configured
 * date format.
 */
data class Capping(
    @SerializedName("id") val id: String,
    @SerializedName("strategy_id") val strategyID: String,
    @SerializedName("name") val name: String,
    @SerializedName("status") val status: String,
    @SerializedName("cappings_type") val cappingsType: String,
    @SerializedName("start_time") val startTime: Date,
    @SerializedName("end_time") val endTime: Date,
    @SerializedName("threshold") val threshold: Int,
    @SerializedName("threshold_per_user") val thresholdPerUser: Int,
    @SerializedName("algorithm") val algorithm: String,
    @SerializedName("smooth") val smooth: Int,
    @SerializedName("discovery") val discovery: Float,
    @SerializedName("time_frame") val timeFrame: TimeFrame,
    @SerializedName("blacklisted") val blacklisted: String,
    @SerializedName("description") val description: String
)
