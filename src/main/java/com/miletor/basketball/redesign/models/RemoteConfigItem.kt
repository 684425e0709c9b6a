/*
 * Base class for remotely configured items whose visibility is limited to an optional time window
 * given as date strings.
 */
package com.miletor.basketball.redesign.models

import java.text.ParseException
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import unnamed.parseDate

abstract class RemoteConfigItem {

    protected val TAG: String = javaClass.simpleName

    var visibleSince: String? = null
    var visibleUntil: String? = null

    /**
     * Tries the pattern with a zone offset first, then without one; null input or two failed
     * parses give null.
     */
    fun parseDate(dateStr: String?): Date? {
        dateStr ?: return null
        return try {
            dateStr.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        } catch (e: ParseException) {
            try{ dateStr.parseDate("yyyy-MM-dd'T'HH:mm:ss") } catch (e: ParseException) {null}
        }
    }

    private val visibleSinceDate: Date?
        get() = parseDate(visibleSince)

    private val visibleUntilDate: Date?
        get() = parseDate(visibleUntil)

    open val isVisible: Flow<Boolean>
        get() = flow {
            val currentDate = Date()
            val since = visibleSinceDate
            val until = visibleUntilDate

            // Shown whenever either bound is absent or unparseable; otherwise since is inclusive
            // and until exclusive, and both are re-parsed on every collection.
            emit(if (since == null || until == null) true
            else currentDate in since..<until)
        }
}
