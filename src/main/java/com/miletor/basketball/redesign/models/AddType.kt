/*
 * Holds a mutable image number and text, both defaulting when omitted.
 */
package com.miletor.basketball.redesign.models

data class AddType(var image: Int = 0, var text: String = "")
