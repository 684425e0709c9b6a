/*
 * Pairs a possibly null session item with an integer operation type.
 */
package com.miletor.basketball.sessions

data class Operation(val session: SessionContent.SessionItem?, val type: Int) {
}
