/*
 * Billing lengths that Sku decodes from one digit of its id.
 */
package com.miletor.basketball.redesign.viewmodels

enum class BillingPeriod { MONTHLY, QUARTERLY, BIANNUAL, ANNUAL }
