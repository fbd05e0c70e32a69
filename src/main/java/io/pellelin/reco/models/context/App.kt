/*
 * Immutable record of four app strings that Gson writes under the keys build, name, namespace and
 * version.
 */
package io.pellelin.reco.models.context

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("build") val build: String,
    @SerializedName("name") val name: String,
    @SerializedName("namespace") val namespace: String,
    @SerializedName("version") val version: String,
)
