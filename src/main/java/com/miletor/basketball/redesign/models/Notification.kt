/*
 * Builds a feed notification from a Firestore session document. It marks the session solo or
 * multiplayer by checking the document's players against the current player's identifier, and
 * derives its title and description text from that.
 */
package com.miletor.basketball.redesign.models

import com.google.firebase.firestore.DocumentSnapshot
import com.miletor.basketball.Application
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import java.util.Date

class Notification {
    var id: String = ""
    var player: Player? = null
    var date: Date = Date()
    var isSolo:Boolean = true
    val description: String get() { return " finished a ${if (isSolo) "solo" else "multiplayer"} session" }
    val title: String get() { return player?.name ?: "Player"}

    companion object {
        fun parse(document: DocumentSnapshot): Notification {
            val notification = Notification()
            // The id comes from the owner field, not the document id; a missing or non-string
            // owner gives an empty id.
            notification.id = document.get("owner") as? String ?: ""
            val players = (document.get("players") as? Map<*, *>)?.keys 
            val otherPlayers = players?.toMutableList()
            val currentId = AndroidFirestorePersistenceService_.getInstance_(Application.getInstance().applicationContext).currentPlayer.identifier
            // Any participant besides the current player makes it a multiplayer session
            otherPlayers?.removeIf {
                it == currentId
            }
            // A missing players map counts as solo; e.g. players {A, B} with current player A
            // leaves [B], which means multiplayer.
            notification.isSolo = (otherPlayers?.size ?: 0) <= 0
            // The stored number is read as epoch milliseconds; a missing date falls back to the
            // current time.
            notification.date = (document.get("date") as Number?)?.let { Date(it.toLong()) } ?: Date()

            return notification
        }
    }
}
