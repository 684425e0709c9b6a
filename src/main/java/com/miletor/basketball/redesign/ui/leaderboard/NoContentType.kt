package com.miletor.basketball.redesign.ui.leaderboard

// Default content type: every item shares the same (null) type.
internal val NoContentType: (Any?) -> Void? = { null }
