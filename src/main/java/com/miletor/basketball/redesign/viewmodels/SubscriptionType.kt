/*
 * Order matters: Sku picks an entry using a digit as index.
 */
package com.miletor.basketball.redesign.viewmodels

enum class SubscriptionType { PRO, REGULAR, COACH }
