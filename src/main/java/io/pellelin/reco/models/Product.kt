/*
 * Models one product read from JSON by Gson, with keys such as gcs_id and cdn_link mapped to
 * camel-case properties.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

/**
 * Only description, cdnLink, link and metadata may be null.
 */
data class Product(
    @SerializedName("id")
    val id: String,
    @SerializedName("gcs_id")
    val gcsID: String,
    @SerializedName("href")
    val href: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("cdn_link")
    val cdnLink: String?,
    @SerializedName("link")
    val link: String?,
    @SerializedName("metadata")
    val metadata: Metadata?
)
