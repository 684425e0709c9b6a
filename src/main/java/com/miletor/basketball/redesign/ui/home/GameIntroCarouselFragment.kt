/*
 * Gives the shared carousel screen a view model built from this destination's navigation
 * arguments, through a custom factory, since the view model takes those arguments in its
 * constructor.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.miletor.basketball.redesign.ui.components.CarouselFragment
import com.miletor.basketball.redesign.viewmodels.home.GameIntroCarouselViewModel

class GameIntroCarouselFragment : CarouselFragment() {

    private val args by navArgs<GameIntroCarouselFragmentArgs>()

    override val viewModel: GameIntroCarouselViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                // This runs lazily on the first access to the view model, when the navigation
                // arguments can be read.
                return GameIntroCarouselViewModel(args) as T
            }
        }
    }

}
