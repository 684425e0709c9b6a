/*
 * Models one step of a game-module session and builds its display text. Localized strings keyed by
 * module and step id are preferred, with a fallback built from limit, shot type, step type and
 * location. currentStep and currentStepCounter drive counter and isCompleted.
 */
package com.miletor.basketball.redesign.models

import java.util.Locale
import unnamed.UnitSystem
import unnamed.formatHeight
import unnamed.getLocalizedString
import unnamed.getMeasurementSystem

class SessionStep {
    var id = 0
    var type = 0
    var shotType : Int? = null
    var location : Int? = null
    var limit = 0
    var stepCount = 0
    var currentStep = 0
    var currentStepCounter = 0
    var gameModule = "SID"
    var distance: Double? = null

    val counter: Int
        get()
    {
        // The current step shows its live count, an earlier step shows limit, and a later step
        // shows 0.
        if (isCurrent)
            return currentStepCounter
        else if (isCompleted)
            return limit
        return 0
    }
    private val locationString: String get() {
        // A location other than -1 is looked up by key with distanceString as the default;
        // otherwise a non-blank distance is used on its own.
        if (location != null && location != -1)
        {
            return " from " + "location_$location".getLocalizedString(defaultValue = distanceString)
        }
        else if (!distanceString.isBlank())
        {
            return " from " + distanceString
        }
        return ""
    }

    val distanceString : String
        get() {
            return "gamemodule_${gameModule}_step_${id}_distance_${distanceSystem}".getLocalizedString(defaultValue = (distance?.let {
                (it.toFloat().formatHeight() + distanceUnit)
            } ?: ""))
        }

    private val situationString: String
        get() { return when (shotType) {
            0 -> " dribble"
            1 -> " pass"
            2 -> " relaxed"
            3 -> " layup"
            else -> ""
        }
    }

    private val typeString: String
        get() { return when (type) {
            1 -> if (limit == 1 ) " make" else " makes"
            2 -> if (limit == 1 ) " swish" else " swishes"
            else ->  if (limit == 1 ) " attempt" else " attempts"
        }
}

    private val defaultTitle : String
        get() {
            // E.g. id 0, stepCount 3, limit 5, shotType 3, type 1, no location and an empty
            // distanceString give "Step 1/3: 5 layup makes".
            return "Step ${id+1}/${stepCount}: ${limit}${situationString}${typeString}${locationString}"
        }

    private val isCurrent: Boolean get() { return currentStep == id}

    /**
     * The chosen template is formatted with distanceString as its only argument.
     */
    val title: String get() { return String.format("gamemodule_${gameModule}_step_${id}_title".getLocalizedString(defaultValue = defaultTitle), distanceString)}
    val description: String get() { return "gamemodule_${gameModule}_step_${id}_description".getLocalizedString()}

    /**
     * The current step counts as completed only when its counter equals limit exactly.
     */
    val isCompleted: Boolean get() { return currentStep > id || (isCurrent && currentStepCounter == limit)}

    companion object {
        /**
         * Computed once from the default locale when the companion loads, so later locale changes
         * are not reflected.
         */
        private val distanceSystem = getMeasurementSystem(Locale.getDefault()).name.lowercase()
        private val distanceUnit = if (getMeasurementSystem(Locale.getDefault()) == UnitSystem.IMPERIAL) "" else " m"
    }
}
