/*
 * Loads the signed-in player's name, birthday and height into live data for the edit profile
 * screen and writes edits back through the Firestore persistence service. The player is fetched
 * once, lazily, and cached, so getProfile at construction and updateProfile later both work on
 * that same object. Height is posted twice: as a Height object and as display text chosen by the
 * device locale's measurement system.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.AndroidViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.basketball.ui.Height
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.UnitSystem
import unnamed.getMeasurementSystem
import java.util.Date

class EditProfileViewModel(val application: Application) : AndroidViewModel(application) {

    // region Services

    val persistenceService by lazy { AndroidFirestorePersistenceService_.getInstance_(application) }

    // endregion

    // region Live Data

    val fullName = SingleLiveData<String>()
    val height = SingleLiveData<String>()
    val birthday = SingleLiveData<String>()

    val error = SingleLiveData<Exception>()
    val success = SingleLiveData<Boolean>()

    val heightObject = SingleLiveData<Height>()

    // endregion

    // region Models

    val player: Player by lazy { persistenceService.getCurrentPlayer() }

    // endregion

    init {
        // Send the Profile LiveData Objects
        getProfile()
    }

    /**
     * Each missing field is shown as a dash; a missing height also posts Height(0), so observers
     * of heightObject still get a value.
     */
    private fun getProfile() {
        player.name?.let {
            fullName.postValue(it)
        } ?: fullName.postValue("-")

        player.dateOfBirth?.let {
            birthday.postValue(AppHelper.getAgeAsDate(it.time.toDouble()))
        } ?: birthday.postValue("-")

        player.height?.let {
            calculateHeight(it.toInt())
        } ?: run {
            // Default
            heightObject.postValue(Height(0))
            height.postValue("-")
        }
    }

    fun calculateHeight(cm: Int) {
        val heightObj = Height(cm)
        heightObject.postValue(heightObj)
        // Only the first configured locale decides the unit: imperial locales get the inch string
        // and every other system gets the centimetre string.
        val locale = getApplication<Application>().applicationContext.resources.configuration.locales[0]

        when (locale.getMeasurementSystem()) {
            UnitSystem.IMPERIAL -> height.postValue(heightObj.inInchesString())
            else -> height.postValue(heightObj.inCmString())
        }
    }

    fun updateProfile(name: String, cm: Int, dateOfBirth: Date) {
        player.name = name
        player.height = cm
        player.dateOfBirth = dateOfBirth

        // Fields are set on the cached player before storing, so they stay changed whether the
        // store reports true or false.
        persistenceService.store(player) {
            when (it) {
                true -> success.postValue(true)
                false -> error.postValue(Exception("There was a problem saving the changes!"))
            }
        }
    }

}
