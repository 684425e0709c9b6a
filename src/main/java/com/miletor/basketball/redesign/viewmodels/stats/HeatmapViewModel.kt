/*
 * Loads a session's shots for a heatmap, making sure shot directions are computed first. load sets
 * Loading, then follows one of two paths. For module "ATW" it checks the session calibration.
 * Otherwise it filters this player's shots, and when some have spin but no direction and the
 * device owner holds the calibration, it fetches that calibration and has AndroidModules compute
 * the directions. Progress callbacks go through onProgress, which turns an error into Failed and
 * progress 1.0 into Loaded. Every other branch goes straight to Loaded with all session shots.
 */
package com.miletor.basketball.redesign.viewmodels.stats

import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.PrimaryLoadable
import com.miletor.shared.model.Calibration
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.model.Shot
import com.miletor.shared.modules.AndroidModules
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.MutableStateFlow

class HeatmapViewModel(val session: Session, val player: Player) : ViewModel(),
        PrimaryLoadable<List<Shot>> {
    companion object{
        private val TAG = HeatmapViewModel::class.java.simpleName
    }

    private val application = Application.getInstance()

    val persistenceService: AndroidFirestorePersistenceService_ = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    /**
     * Starts Idle until load runs; this is the PrimaryLoadable state observed by the UI.
     */
    override val state = MutableStateFlow<LoadingState<List<Shot>>>(Idle())

    val progress = MutableStateFlow<Double>(0.0)

    private val shotDirectionModule by lazy {AndroidModules.getInstance(application.applicationContext)}


    /**
     * A non-null error always wins, even at progress 1.0. Progress below 1.0 with no error leaves
     * state at Loading.
     */
    private fun onProgress(progress: Double, error: String?){
        this.progress.value = progress
        error?.let {
            state.value = Failed(Exception(it))
            return
        }
        // Exact equality, so loading finishes only when the module reports exactly 1.0.
        if(progress == 1.0) {
            state.value = Loaded(session.shots)
        }
    }

    /**
     * Chooses between two keys by module, matching the two branches of load.
     */
    val title: String by lazy {
        if(session.module == "ATW") "basket_calibration_progress" else "heatmap_calculation_progress"
    }

    override suspend fun load() {
        state.value = Loading()
        if(session.module == "ATW"){
            persistenceService.get(session.getPlayerData(player.identifier).calibrationId, Calibration::class.java,
                    mapOf("\$playerId" to player.identifier)) {
                val cal = it!!.firstOrNull()
                // A missing calibration, or one without a direction, sends the whole session
                // through direction calculation.
                if (cal?.direction == null) {
                    shotDirectionModule.calculateSessionDirections(session) { progress, error,_ ->
                        onProgress(progress, error)
                    }
                } else {
                    state.value = Loaded(session.shots)
                }
            }
        }else {
            val deviceOwner = persistenceService.currentPlayer.identifier
            // Only the device owner's calibration can be used for this player's shots
            val calibrationId = session.playerData[player.identifier]?.let {
                if(it.deviceOwner == deviceOwner) {
                    it.calibrationId
                } else null
            }
            // Keeps only this player's shots; an empty result becomes null so the single check
            // below covers both no calibration and no shots.
            val shots = session.shots.filter {
                it.player.identifier == player.identifier
            }.let { if (it.isEmpty()) null else it}
            if(calibrationId != null && shots != null) {
                // For example, a shot with a spin rate and a null direction triggers calculation;
                // shots with no spin rate never do.
                val needsCalculation = shots.any { it.spinRate != null && it.direction == null}
                if(needsCalculation) {
                    persistenceService.get(calibrationId, Calibration::class.java,
                            mapOf("\$playerId" to player.identifier)) {
                        val calibration = it?.firstOrNull()
                        if (calibration != null) {
                            // Only this player's shots are computed, but Loaded still carries
                            // every shot of the session.
                            shotDirectionModule.calculateShotDirections(shots, calibration) { progress, error, _ ->
                                onProgress(progress, error)
                            }
                        } else {
                            // Without a calibration there is nothing to compute from, so shots
                            // load as they are.
                            state.value = Loaded(session.shots)
                        }
                    }
                }else {
                    state.value = Loaded(session.shots)
                }
            }else {
                state.value = Loaded(session.shots)
            }
        }
    }

}
