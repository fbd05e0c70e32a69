/*
 * Holds device identity strings for Gson; InitContext fills id from ANDROID_ID and always sets
 * type to Android.
 */
package io.pellelin.reco.models.context

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("id") val id: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
)
