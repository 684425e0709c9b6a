/*
 * Pairs a Sku with an epoch-millisecond expiry, active through that instant.
 */
package com.miletor.basketball.redesign.viewmodels

import java.util.Date

data class Subscription(val sku: Sku, val expiry: Long) {
    val isActive get() = expiry >= Date().time
}
