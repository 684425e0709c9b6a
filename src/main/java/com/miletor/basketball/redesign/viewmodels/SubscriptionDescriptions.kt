/*
 * Display labels for billing periods and subscription types, plus the id pattern Sku enforces.
 */
package com.miletor.basketball.redesign.viewmodels

val BillingPeriod.desc: String get() {
    return when (this) {
        BillingPeriod.MONTHLY -> "Monthly"
        BillingPeriod.QUARTERLY -> "3 months"
        BillingPeriod.BIANNUAL -> "6 months"
        BillingPeriod.ANNUAL -> "Annual"
    }
}

fun String.isSku(): Boolean {
    // The id must end in bball followed by four digits: any, then 0/1/3/6, then any, then 0-2; any
    // prefix is allowed.
    return matches(Regex(".*bball[0-9][0136][0-9][012]"))
}

val SubscriptionType.desc: String get() {
    return when (this) {
        SubscriptionType.PRO -> "SIQ Pro"
        SubscriptionType.REGULAR -> "SIQ Shooter"
        SubscriptionType.COACH -> "SIQ Coach"
    }
}
