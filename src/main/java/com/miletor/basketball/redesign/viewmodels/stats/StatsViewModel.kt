/*
 * Feeds a stats screen through LiveData: all-time totals and consistency, statistics for the last
 * fifteen weeks, and date-bucketed groups of sessions. When the current player has an identifier,
 * init starts three separate coroutines. The two Firestore loaders collect live snapshot flows, so
 * they keep posting new values until viewModelScope is cancelled. getSessions fills one group at a
 * time and expects setSessionGroups to have already delivered the group list, because it indexes
 * sessionGroups.value by position.
 */
package com.miletor.basketball.redesign.viewmodels.stats

import android.icu.util.Calendar
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.snapshots
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.ui.stats.SessionGroup
import com.miletor.basketball.redesign.ui.stats.isApiCallCompleted
import com.miletor.basketball.sessions.SessionContent
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.model.Statistics
import com.miletor.shared.modules.AndroidConsistencyModel
import com.miletor.shared.modules.ShotConsistencyModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoField
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.addWeeks
import unnamed.formatIsoDate
import unnamed.getCurrentWeekRange
import unnamed.getMonthsBetween
import unnamed.getStartOfWeek
import unnamed.isOfficialSession
import unnamed.parseDate
import unnamed.toLocalDateTime

class StatsViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Holds the handle returned by the latest consistency computation; each recomputation replaces
     * it.
     */
    var status: ShotConsistencyModule.CancellableProgress? = null

    // All-time stats
    val allTimeShotsTaken = MutableLiveData<Int>()
    val allTimeShotsMade = MutableLiveData<Int>()
    val allTimeHoursPlayed = MutableLiveData<Float>()
    val allTimeConsistency = MutableLiveData<Float>()
    val allTimeShootingPerc = MutableLiveData<Float>()
    val allTimeQuickness = MutableLiveData<Float>()

    // Statistics from the player document
    val stats = MutableLiveData<Statistics?>()

    // Statistics per week id
    val weekStats = MutableLiveData<Map<String, Statistics>?>()

    /**
     * Start of the week of the first matching summary document; it is set once and later snapshots
     * leave it unchanged.
     */
    val minWeek = MutableLiveData<Date?>()

    // Session breakdown
    var sessionGroups = MutableLiveData<MutableList<SessionGroup>>(mutableListOf())
    var sessions: MutableList<SessionContent.SessionItem> = mutableListOf()
    val isSessionsLoading = MutableLiveData<Boolean>(true)
    val isWeeklyGraphLoading = MutableLiveData<Boolean>(false)

    val settingsService = AndroidSettingsService_.getInstance_(app.applicationContext)
    val isGroupSectionLoading = MutableLiveData<Boolean>(true)
    val persistenceService: AndroidFirestorePersistenceService_ =
        AndroidFirestorePersistenceService_.getInstance_(app.applicationContext)
    /**
     * Read once at construction. When it is null or has no identifier, init loads nothing.
     */
    val player: Player? = persistenceService.currentPlayer

    companion object {
        private val TAG = StatsViewModel::class.java.simpleName
    }


    /**
     * The three loads run independently, so their LiveData updates can arrive in any order.
     */
    init {
        player?.identifier?.let { id ->
            viewModelScope.launch { setSessionGroups() }
            viewModelScope.launch {
                getUserAllTimeStats(id).onFailure { Log.e(TAG, "Loading all-time stats failed", it) }
            }
            viewModelScope.launch { getWeekSummaries(id) }
        }
    }


    /**
     *  Loads the player's all-time stats and consistency.
     */
    suspend fun getUserAllTimeStats(playerId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val player = FirebaseFirestore.getInstance().document("players/$playerId")
                // Every change to the player document re-runs this block and re-posts all the
                // all-time values.
                player.snapshots().collectLatest { value: DocumentSnapshot ->
                    val stats = when (Calendar.getInstance().getFirstDayOfWeek()) {
                        // Locales whose week starts on Sunday read the "statistics0" field; all
                        // others read "statistics".
                        Calendar.SUNDAY -> value.get("statistics0") as MutableMap<String, Any>?
                        else -> value.get("statistics") as MutableMap<String, Any>?
                    }?.let {
                        Statistics(it)
                    }
                    // A missing entry, or a value of a different type, falls back to 0 through the
                    // safe casts.
                    val shots = stats?.stats("shots") as? Int ?: 0
                    val makes = stats?.stats("makes") as? Int ?: 0
                    val quickness = stats?.stats("quickness") as? Float ?: 0f
                    val perc = stats?.stats("perc") as? Int ?: 0
                    val lastSessionId = stats?.lastSession
                    // Treated as seconds and converted to hours, so 5400 becomes 1.5. Without a
                    // duration, allTimeHoursPlayed keeps its previous value.
                    val all_time_duration = stats?.stats("duration")?.let {
                        it.toFloat() / 3600
                    }

                    allTimeShotsTaken.postValue(shots)
                    allTimeShotsMade.postValue(makes)
                    allTimeShootingPerc.postValue(perc.toFloat())
                    allTimeQuickness.postValue(quickness)
                    all_time_duration?.let { allTimeHoursPlayed.postValue(it) }

                    // Consistency is only produced when at least one shot exists.
                    if (shots > 0) {
                        val lastConsistencySessionId =
                            settingsService.settingForPreferenceKey("consistency.last_session")
                        // If the stored preference names the same last session, the consistency
                        // already in the document is reused instead of being recomputed. The NaN
                        // default means an absent value posts nothing.
                        if (lastSessionId == lastConsistencySessionId) {
                            val consistency = stats?.stats("consistency", Double.NaN)
                            (consistency as? Double)?.let {
                                if (!it.isNaN())
                                    allTimeConsistency.postValue(it.toFloat())
                            }
                        } else {
                            // Recomputes over at most 500 shots (1200 shots gives 500, 80 gives
                            // 80). The result is rounded to one decimal, so 0.87 gives 8.7, which
                            // rounds to 9 and yields 0.9. The session id is then stored so the
                            // next snapshot for the same session takes the cached branch.
                            status = AndroidConsistencyModel.getInstance(app.applicationContext)
                                .loadShotsConsistency(
                                    500.coerceAtMost(shots).toLong(),
                                ) { consistency ->
                                    if (!consistency.isNaN()) {
                                        allTimeConsistency.postValue(
                                            (consistency * 10).roundToInt() / 10f
                                        )
                                        if (lastSessionId != "") settingsService.setPreferenceKey(
                                            "consistency.last_session",
                                            lastSessionId
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        }

    /**
     * Builds the group titles in display order: "This Week", "Last Week", "This Month" when the
     * first value from getCurrentWeekRange exceeds 2, then one title per month from
     * getMonthsBetween, from account creation to now. These titles are the keys that getSessions
     * matches. Each group starts with empty rows, and a missing creation time counts as now.
     */
    fun setSessionGroups() {
        val groups = mutableListOf<SessionGroup>()
        val playerCreated = player?.created?.time ?: System.currentTimeMillis()
        val (firstWeek, calendarWeek) = getCurrentWeekRange()
        groups.add(SessionGroup("This Week", mutableListOf()))
        groups.add(SessionGroup("Last Week", mutableListOf()))
        if (firstWeek > 2) groups.add(SessionGroup("This Month", mutableListOf()))
        val start = Calendar.getInstance().apply { timeInMillis = playerCreated }
        val end = Calendar.getInstance()
        val months = getMonthsBetween(start.time, end.time)
        months.forEach { groups.add(SessionGroup(it, mutableListOf())) }
        isSessionsLoading.postValue(false)
        sessionGroups.postValue(groups)
    }

    /**
     * Turns the group's title into a millisecond range, queries this player's sessions in that
     * range sorted by date, and writes only the official ones into the group at position index.
     */
    suspend fun getSessions(group: SessionGroup, index: Int) {
        withContext(Dispatchers.IO) {
            isGroupSectionLoading.postValue(true)

            // In java.time, DAY_OF_WEEK 1 is Monday, so these ranges always start on Monday
            // whatever the locale. A Thursday maps back three days to Monday at midnight.
            val thisWeekStartDate = LocalDateTime.now()
                .with(ChronoField.DAY_OF_WEEK, 1)
                .toLocalDate().atStartOfDay()
            val thisMonthStartDate = LocalDateTime.now()
                .with(ChronoField.DAY_OF_MONTH, 1)
                .toLocalDate().atStartOfDay()
            val nextWeekStartDate = thisWeekStartDate.plusWeeks(1)
            val lastWeekStartDate = thisWeekStartDate.minusWeeks(1)
            // Each branch yields a start and an end in epoch milliseconds in the system zone. The
            // end is the start of the following week or month.
            val (startTime, endTime) = when (group.title) {
                "This Week" -> thisWeekStartDate.atZone(
                    ZoneId.systemDefault()
                ).toInstant().toEpochMilli() to
                        nextWeekStartDate.atZone(
                            ZoneId.systemDefault()
                        ).toInstant().toEpochMilli()

                "This Month" -> thisMonthStartDate.atZone(
                    ZoneId.systemDefault()
                ).toInstant().toEpochMilli() to
                        thisMonthStartDate.plusMonths(1).atZone(
                            ZoneId.systemDefault()
                        ).toInstant().toEpochMilli()

                "Last Week" -> lastWeekStartDate.atZone(
                    ZoneId.systemDefault()
                ).toInstant().toEpochMilli() to
                        thisWeekStartDate.atZone(
                            ZoneId.systemDefault()
                        ).toInstant().toEpochMilli()


                else -> {
                    // Month titles are parsed as a full month name plus a four-digit year; a title
                    // that fails to parse falls back to the current month.
                    val monthDate =
                        group.title.parseDate("MMMM yyyy")?.toLocalDateTime() ?: Date()
                            .toLocalDateTime()
                    val groupMonthStart = monthDate.with(ChronoField.DAY_OF_MONTH, 1).toLocalDate().atStartOfDay()
                    groupMonthStart.atZone(
                        ZoneId.systemDefault()
                    ).toInstant().toEpochMilli() to groupMonthStart.plusMonths(1)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                }

            }
            // Requires player to be non-null; the range bounds come from the when expression
            // above.
            val conditions = listOf(
                persistenceService.arrayContains("indices.players", player!!.identifier),
                persistenceService.greaterThan("indices.date", startTime),
                persistenceService.lessThan("indices.date", endTime)
            )
            val sort = listOf(persistenceService.sort("indices.date", true))
            // The callback marks the call as completed, then updates the group that sits at index
            // in the list currently held by sessionGroups. It reads value rather than a pending
            // post, so that list must already be delivered.
            persistenceService.get(Session::class.java, conditions, sort, true, false) {
                    sessionsList: List<Session> ->
                isApiCallCompleted = true

                sessionGroups.value?.get(index)?.let {
                    val officialSessions = sessionsList.filter { session -> session.isOfficialSession }
                    it.updateRows(officialSessions)
                }
                // Cleared inside the callback, so the flag stays true until results arrive.
                isGroupSectionLoading.postValue(false)
            }
        }
    }

    /**
     * Listens to the player's summaries dated within the last 14 weeks. It keeps those whose ids
     * match the current week or the 14 before it. After each snapshot it restarts a
     * player-document listener that posts those weeks together with the document's statistics.
     */
    suspend fun getWeekSummaries(playerId: String) {
        withContext(Dispatchers.IO) {
            isWeeklyGraphLoading.postValue(true)
            val weeks = mutableMapOf<String, Statistics>()

            var minWeekDate: Date? = null
            var playerJob: Job? = null
            val currentWeek = getStartOfWeek(Date())
            val weekLimit = addWeeks(currentWeek, -14)
            // Ids of the current week and the 14 weeks before it
            val weekIds = mutableListOf<String>()
            // The inclusive range 0..14 gives 15 ids, from the current week back to 14 weeks
            // earlier.
            for (i in 0..14) {
                weekIds.add(addWeeks(currentWeek, 0 - i).formatIsoDate())
            }
            val weeksRef: Query =
                FirebaseFirestore.getInstance().collection("/players/${playerId}/summaries/")
                    .whereGreaterThan("date", weekLimit.time / 1000)

            weeksRef.snapshots().collectLatest { querySnapshot: QuerySnapshot ->
                for (doc in querySnapshot.getDocuments()) {
                    // Documents outside the fifteen expected week ids are ignored, even if the
                    // date query returned them.
                    if (weekIds.contains(doc.id)) {
                        Log.e(TAG, "Adding week ${doc.id}")
                        // The weeks map persists across snapshots: entries are added or replaced
                        // here, never removed.
                        weeks[doc.id] = Statistics(doc.getData())
                        // Only the first matching document, in snapshot order, sets minWeek.
                        if (minWeekDate == null) {
                            minWeekDate = getStartOfWeek(Date((doc["date"] as Long) * 1000))
                            minWeek.postValue(minWeekDate)
                        }
                    }
                }
                // Cancels the previous listener so each summaries snapshot leaves exactly one
                // player listener running.
                playerJob?.cancel()
                playerJob = viewModelScope.launch {
                        val player = FirebaseFirestore.getInstance().document("/players/$playerId")
                        player.snapshots().collectLatest { value: DocumentSnapshot ->
                            val statisticKey = when (Calendar.getInstance().getFirstDayOfWeek()) {
                                Calendar.SUNDAY -> "statistics0"
                                else -> "statistics"
                            }
                            // weekStats and stats are posted only when the document has the chosen
                            // statistics field.
                            value.data?.let {
                                it[statisticKey]?.let {
                                    val statistics = Statistics(it as Map<String, Any>)
                                    weekStats.postValue(weeks)
                                    stats.postValue(statistics)
                                }
                            }
                        }
                }
                // Cleared right after the player listener is launched, so it can turn false before
                // that listener has posted anything.
                isWeeklyGraphLoading.postValue(false)
            }
        }
    }


}
