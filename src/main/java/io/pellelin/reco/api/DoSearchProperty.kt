/*
 * Search properties that Gson writes as a keywords JSON array.
 */
package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName

data class DoSearchProperty(
    @SerializedName("keywords")
    val keywords : List<String>
)
