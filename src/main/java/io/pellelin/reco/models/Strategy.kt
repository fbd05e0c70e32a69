/*
 * Holds one strategy record that Gson builds from JSON. Each property is bound to a snake_case key
 * through @SerializedName. The nested lists of Audience and Capping records are parsed along with
 * it.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only startDate, dueDate, tags and threshold are declared nullable, so those are the keys the
 * type expects may be absent or null in the JSON.
 */
data class Strategy(
        @SerializedName("id")
        val id: String,

        @SerializedName("name")
        val name: String,

        @SerializedName("description")
        val description: String,

        @SerializedName("algorithm_default")
        val algorithmDefault: String,

        @SerializedName("feature_id")
        val featureID: String,

        @SerializedName("start_date")
        val startDate: Date?,

        @SerializedName("due_date")
        val dueDate: Date?,

        @SerializedName("budget")
        val budget: Double,

        @SerializedName("metric")
        val metric: String,

        @SerializedName("tags")
        val tags: List<String>?,

        @SerializedName("audiences")
        val audiences: List<Audience>,

        @SerializedName("threshold")
        val threshold: Int?,

        @SerializedName("priority")
        val priority: Int,

        @SerializedName("status")
        val status: String,

        @SerializedName("cappings")
        val cappings: List<Capping>
)
