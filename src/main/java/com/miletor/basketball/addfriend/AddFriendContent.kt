/*
 * Holds FriendItem, one friend-list row with a mutable selected flag.
 */
package com.miletor.basketball.addfriend

object AddFriendContent {

    data class FriendItem(val id: String, val imageUrl: String, val name: String, val height: Int, val model: String?, var selected: Boolean)
}
