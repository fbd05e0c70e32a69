/*
 * Holds a time frame that Gson parses from the JSON keys from, to and type, with each value kept
 * as a plain string.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName

data class TimeFrame(@SerializedName("from")
                     val from: String,

                     @SerializedName("to")
                     val to: String,

                     @SerializedName("type")
                     val type: String)
