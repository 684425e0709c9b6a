package com.miletor.basketball.redesign.utils

import android.content.Context
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import com.miletor.shared.model.Player
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.UnitSystem
import unnamed.formatDayMonth as dayMonthOf
import unnamed.formatWithArgs as formatKeyWithArgs
import unnamed.getLocalizedString
import unnamed.getMeasurementSystem as measurementSystemOf
import unnamed.hasActiveSubscription as subscriptionActive
import unnamed.isNetworkAvailable as networkAvailable
import unnamed.openAppSettings as openSettings
import unnamed.runDelayed as runDelayedOnMain

/*
 * The screens under redesign import these helpers from this package; each hands over to the one
 * in package unnamed so both give the same answer.
 */

fun isNetworkAvailable(): Boolean = networkAvailable()

fun localize(key: String): String = key.getLocalizedString()

fun String.localized(): String = getLocalizedString()

/** Null when the text doesn't fit the pattern. */
fun parseDate(value: String, format: String): Date? =
    try {
        SimpleDateFormat(format, Locale.getDefault()).parse(value)
    } catch (e: ParseException) {
        null
    }

fun formatDayMonth(date: Date): String = dayMonthOf(date)

fun runDelayed(delayMillis: Long, block: () -> Unit) = runDelayedOnMain(delayMillis, block)

fun String.formatWithArgs(vararg args: Any?): String = formatKeyWithArgs(*args)

/**
 * Navigates only when the current destination has the action, so a repeated tap after the
 * screen already changed does nothing.
 */
fun NavController.navigateSafely(directions: NavDirections) {
    if (currentDestination?.getAction(directions.actionId) != null) navigate(directions)
}

fun openAppSettings(context: Context) = context.openSettings()

fun Player.hasActiveSubscription(): Boolean = subscriptionActive()

/** Digits of the number without sign; 0 has one. */
fun getDigitCount(number: Long): Int = if (number == 0L) 1 else kotlin.math.abs(number).toString().length

fun getMeasurementSystem(locale: Locale): UnitSystem = measurementSystemOf(locale)

/** dd.MM.yyyy, the form the date-of-birth fields use. */
fun Date.formatDateDotted(): String = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(this)
