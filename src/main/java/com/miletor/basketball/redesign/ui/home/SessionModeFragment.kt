package com.miletor.basketball.redesign.ui.home

/**
 * Top-level mutable flag: one value for the whole process, starting false.
 */
var startedFromDynamicLink = false
