/*
 * Holds an extension record parsed by Gson, with size, radius and position read as JSON integers
 * and color kept as an unparsed string.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class Extension(@SerializedName("id") val id: String,
                     @SerializedName("name") val name: String,
                     @SerializedName("size") val size: Int,
                     @SerializedName("color") val color: String,
                     @SerializedName("radius") val radius: Int,
                     @SerializedName("position") val position: Int)
