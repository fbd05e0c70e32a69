/*
 * Pairs an OS name with its version string for Gson.
 */
package io.pellelin.reco.models.context

import com.google.gson.annotations.SerializedName

data class OS(
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String,
)
