package com.miletor.basketball.redesign.ui.stats

import com.miletor.shared.model.Session

/**
 * One collapsible section of the session history: "This Week", "Last Week", "This Month" or a
 * month titled "MMMM yyyy", with the sessions loaded into it. The rows start empty and are filled
 * when the section is first opened.
 */
data class SessionGroup(val title: String, val rows: MutableList<Session>) {

    /**
     * Replaces the loaded sessions in place, so the section already shown reads the new rows.
     */
    fun updateRows(sessions: List<Session>) {
        rows.clear()
        rows.addAll(sessions)
    }
}
