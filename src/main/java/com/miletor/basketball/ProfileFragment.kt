package com.miletor.basketball

/**
 * Keys for fragment arguments, with two distinct string values.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
