/*
 * Enumerates two event type constants with no data or behaviour.
 */
package com.miletor.basketball.redesign.utils

enum class EventBusType {
    CLOSE_BALL_ALERT_SHEET,
    RESET_BALL_ALERT,
}
