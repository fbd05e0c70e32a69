/*
 * Holds a canvas record as parsed by Gson, mapping JSON keys such as gcs_id onto Kotlin properties
 * and nesting a Metadata object read from the metadata key.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class Canvas(@SerializedName("id") val id: String,
                       @SerializedName("gcs_id") val gcsID: String,
                       @SerializedName("name") val name: String,
                       @SerializedName("href") val href: String,
                       @SerializedName("link") val link: String,
                       @SerializedName("metadata") val metadata: Metadata) {
    /**
     * Platform is the only nullable property here, so that key may be missing or null in the JSON.
     */
    data class Metadata(@SerializedName("tags") val tags: List<String>,
                        @SerializedName("format") val format: String,
                        @SerializedName("source") val source: String,
                        @SerializedName("dimension") val dimension: String,
                        @SerializedName("platform") val platform: String?)
}
