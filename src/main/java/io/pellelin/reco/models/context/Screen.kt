/*
 * Holds screen width and height; InitContext fills them in dp.
 */
package io.pellelin.reco.models.context

import com.google.gson.annotations.SerializedName

data class Screen(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
)
