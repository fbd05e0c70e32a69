/*
 * Keeps one visitor ID in the private "reco_sdk" preferences file: saveVisitorID writes it, and
 * visitorID reads it back or returns null if unset.
 */
package io.pellelin.reco.data

import android.content.Context
import android.content.SharedPreferences
import io.pellelin.reco.utils.SingletonHolder

class SharedData(context: Context) {

    companion object : SingletonHolder<SharedData, Context>(::SharedData) {
        const val VISITOR_ID = "visitor_id"
    }

    private var prefs: SharedPreferences = context.getSharedPreferences("reco_sdk", Context.MODE_PRIVATE)

    fun saveVisitorID(id: String?) {
        val editor = prefs.edit()
        editor.putString(VISITOR_ID, id)
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply()
    }

    val visitorID: String? get() = prefs.getString(VISITOR_ID, null)

}
