/*
 * Theme colors as ARGB hex literals; the three greens differ only in alpha.
 */
package com.miletor.basketball.redesign.theme

import androidx.compose.ui.graphics.Color

val white72 = Color(0xB8FFFFFF)
val white80 = Color(0xCCFFFFFF)
val darkGray = Color(0xFF4D4D4D)

val green0 = Color(0x00BFE449)
val green11 = Color(0x1CBFE449)
val green100 = Color(0xFFBFE449)
