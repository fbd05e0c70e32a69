package io.pellelin.reco.api

import com.google.gson.annotations.SerializedName

/**
 * This class represents a view of an item.
 *
 * @property id The ID of the item.
 * @property title The title of the item.
 * @property url The URL of the item.
 * @property type The type of view (default is "product").
 *
 */
data class View(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("type")
    val type: String = "product"
)
