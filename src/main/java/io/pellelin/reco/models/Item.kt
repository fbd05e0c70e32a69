/*
 * Item pairs an optional Gson-read id with a required name.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class Item(@SerializedName("id") val id: String?, @SerializedName("name") val name: String)
