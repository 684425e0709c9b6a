package com.miletor.basketball

import android.net.Uri

fun Uri.fixSiqappLink(): Uri? {
    return when {
        scheme != Navigation.APP_SCHEME -> {
            null
        }
        !schemeSpecificPart.startsWith("//") -> {
            Uri.parse("${scheme}://${schemeSpecificPart}")
        }
        else -> {
            this
        }
    }
}
