/*
 * Gson model of an audience payload: an order, an item type string, and two Item lists.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class Audience(
    @SerializedName("items") val items: List<Item>,
    @SerializedName("order") val order: Int,
    @SerializedName("audiences") val audiences: List<Item>,
    @SerializedName("item_type") val itemType: String
)
