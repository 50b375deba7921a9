// Stand-in for the navigation SDK's TurnByTurnManager, which no registry serves: it reads one
// turn-by-turn update from a Bundle that holds it as a JSON text under KEY, with the getters' names.
package com.google.android.libraries.mapsplatform.turnbyturn

import android.os.Bundle
import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo
import org.json.JSONObject

class TurnByTurnManager private constructor() {

    /** Throws when the bundle holds no update or its text does not parse. */
    fun readNavInfoFromBundle(bundle: Bundle): NavInfo {
        val text = bundle.getString(KEY) ?: throw IllegalArgumentException("no $KEY in bundle")
        return NavInfo.from(JSONObject(text))
    }

    companion object {
        const val KEY = "navInfo"

        @JvmStatic
        fun createInstance(): TurnByTurnManager = TurnByTurnManager()
    }
}
