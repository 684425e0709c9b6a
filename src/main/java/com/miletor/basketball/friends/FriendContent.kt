/*
 * Defines the friend record: an id, a kind from Type, a Long date, display fields with an optional
 * team, and three float ratings; only name can change after creation.
 */
package com.miletor.basketball.friends

object FriendContent {

    data class FriendItem(
        val id: String,
        val type: Type,
        val date: Long,
        val imageUrl: String,
        var name: String,
        val team: String?,
        val shotPerc: Float,
        val consistency: Float,
        val quickness: Float
        ) {

        enum class Type {
            ACTION_TYPE,
            NEARBY_TYPE,
            INVITATION_TYPE,
            INVITE_TYPE,
            FRIEND_TYPE
        }
    }
}
