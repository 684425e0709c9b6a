package com.miletor.basketball

/**
 * Argument key for the on-boarding flag, stored under "param1".
 */
private const val IS_FROM_ON_BOARDING = "param1"
