// Stand-in for the navigation SDK's NavInfo and StepInfo: only the getters the service reads.
package com.google.android.libraries.mapsplatform.turnbyturn.model

import org.json.JSONObject

class StepInfo(val fullInstructionText: String?, val stepNumber: Int, val maneuver: Int) {
    companion object {
        fun from(j: JSONObject) = StepInfo(
            j.optString("fullInstructionText").ifEmpty { null },
            j.optInt("stepNumber"),
            j.optInt("maneuver")
        )
    }
}

class NavInfo(
    val currentStep: StepInfo?,
    val distanceToCurrentStepMeters: Int?,
    val distanceToFinalDestinationMeters: Int?,
    val remainingSteps: Array<StepInfo>,
    val routeChanged: Boolean
) {
    companion object {
        fun from(j: JSONObject): NavInfo {
            val rest = j.optJSONArray("remainingSteps")
            return NavInfo(
                j.optJSONObject("currentStep")?.let { StepInfo.from(it) },
                if (j.has("distanceToCurrentStepMeters")) j.getInt("distanceToCurrentStepMeters") else null,
                if (j.has("distanceToFinalDestinationMeters")) j.getInt("distanceToFinalDestinationMeters") else null,
                Array(rest?.length() ?: 0) { StepInfo.from(rest!!.getJSONObject(it)) },
                j.optBoolean("routeChanged")
            )
        }
    }
}
