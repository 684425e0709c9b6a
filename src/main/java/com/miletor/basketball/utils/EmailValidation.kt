package com.miletor.basketball.utils

import android.util.Patterns

/** Android's address pattern: something@domain.tld, no spaces. */
fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
