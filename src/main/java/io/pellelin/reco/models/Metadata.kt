/*
 * Holds the optional category nested under a product's metadata JSON object.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("category")
    val category: String?
)
