/*
 * Supplies the basket choices for a selection screen: baskets that every given player has
 * calibrated and whose distance is below 100. Players are fetched through the persistence service,
 * their calibrated basket sets intersected and filtered, and the remaining baskets fetched and
 * passed to the callback as one group.
 */
package com.miletor.basketball.redesign.viewmodels.home

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.viewmodels.base.SelectionGroup
import com.miletor.basketball.redesign.viewmodels.base.SelectionItem
import com.miletor.basketball.redesign.viewmodels.base.SelectionViewModel
import com.miletor.shared.model.Basket
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import timber.log.Timber
import unnamed.getDistanceToBasket

class SelectBasketViewModel(private val playerIds: List<String>): SelectionViewModel<Basket>() {

    override fun onCleared() {

        super.onCleared()
    }

    val application: Application = Application.getInstance()
    /**
     * Resolved once per view model from the application context and used for both fetches.
     */
    val persistenceService: AndroidFirestorePersistenceService_ = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)


    override suspend fun loadInternal(callback: (List<SelectionGroup<Basket>>) -> Unit) {
        persistenceService.getAll(playerIds, Player::class.java, false, false) { players ->
            players.forEach {
                Timber.v("${it.identifier} basketIds ${it.calibrations.map { it.basket.identifier }}")
            }
            var basketIds = emptyList<String>()
            val basketSets = players.map { it.calibrations.map { it.basket }.toSet() }
            basketSets.takeIf { it.isNotEmpty() }?.apply {
                // Intersects the players' basket sets by Basket equality, e.g. {b1, b2} and {b2,
                // b3} give {b2}; a basket whose getDistanceToBasket is null is dropped.
                basketIds = basketSets.reduce { acc, baskets -> acc.intersect(baskets) }.filter {
                    it.getDistanceToBasket()?.let { distance ->
                        distance < 100
                    } ?: false
                }.map { it.identifier }
            }
            // When no players or no qualifying baskets remain, the callback gets an empty list
            // instead of a group.
            basketIds.takeIf { it.isNotEmpty() }?.let {
                persistenceService.getAll(it, Basket::class.java) {  basketList ->
                    val group = SelectionGroup(items = basketList.map { SelectionItem(it) })
                    callback(listOf(group))
                }
            } ?: callback(emptyList())
        }
    }

    override fun countsToValidity(counts: Array<Int>): Boolean {
        // Every selection is valid
        return true
    }

    companion object {
        private val TAG: String = SelectBasketViewModel::class.java.simpleName
    }

    init {
        Timber.i("init playerIds $playerIds")
    }
}
