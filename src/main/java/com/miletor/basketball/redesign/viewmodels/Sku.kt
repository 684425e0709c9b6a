/*
 * Holds a subscription product id that must pass isSku and decodes the four digits after bball:
 * the second gives the billing period and the fourth indexes SubscriptionType. For bball2001 those
 * digits are 0, giving MONTHLY, and 1, giving REGULAR.
 */
package com.miletor.basketball.redesign.viewmodels

import com.android.billingclient.api.QueryProductDetailsParams
import java.util.Locale

data class Sku(val string: String) {
    init {
        require(string.isSku()) {
            "$string is not a valid sku"
        }
    }

    companion object {
        private val defaultSku = Sku("bball2001")

        val default get() = defaultSku

        /**
         * Lowercases first, so BBALL2001 is accepted; null or invalid input returns null instead
         * of throwing.
         */
        fun tryFromString(string: String?): Sku? {
            return try {
                string?.let { Sku(it.lowercase(Locale.ROOT)) }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    private val details get() = string.substringAfter("bball")

    val type: SubscriptionType
        get() = SubscriptionType.entries[details[3].digitToInt()]

    val billingPeriod: BillingPeriod
        get() = when (val billingPeriodCode = details[1].digitToInt()) {
            0 -> BillingPeriod.MONTHLY
            1 -> BillingPeriod.ANNUAL
            3 -> BillingPeriod.QUARTERLY
            6 -> BillingPeriod.BIANNUAL
            else -> throw IllegalArgumentException("Billing period code $billingPeriodCode is not valid")
        }

    val product: QueryProductDetailsParams.Product
        get() = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(string)
            .setProductType("subs")
            .build()
}
