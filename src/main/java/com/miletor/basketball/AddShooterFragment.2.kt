package com.miletor.basketball

/**
 * Bundle argument keys for the player; visible only inside this file.
 */
private const val ARG_PLAYER_ID = "player_id"
private const val ARG_PLAYER_NAME = "player_name"
private const val ARG_PLAYER_HEIGHT = "player_height"
