/*
 * Maps a Firestore player document to a Player, keeping empty-string defaults for absent fields.
 */
package com.miletor.basketball.redesign.models

import com.google.firebase.firestore.DocumentSnapshot
import com.miletor.basketball.redesign.utils.AppHelper

class Player {
    var id: String = ""
    var name: String = ""

    var height: String = ""
    var dateOfBirth: String = ""

    companion object {
        fun parsePlayer(document: DocumentSnapshot): Player {
            val player = Player()
            player.id = document.id
            val _name = (document.get("name") as String?)
            if (_name != null) player.name = _name
            // A numeric dateOfBirth is passed to AppHelper.getAgeAsDate as a Double; height is
            // never filled in here.
            val _dob = (document.get("dateOfBirth") as Number?)
            if (_dob != null) player.dateOfBirth = AppHelper.getAgeAsDate(_dob.toDouble())


            return player
        }

    }
}
