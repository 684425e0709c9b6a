/*
 * Specializes CarouselFragment by supplying a WelcomeCarouselViewModel, obtained lazily through
 * viewModels() and scoped to this fragment.
 */
package com.miletor.basketball.redesign.ui.onboarding

import androidx.fragment.app.viewModels
import com.miletor.basketball.redesign.ui.components.CarouselFragment
import com.miletor.basketball.redesign.viewmodels.onboarding.WelcomeCarouselViewModel

class WelcomeCarousel: CarouselFragment() {


    override val viewModel: WelcomeCarouselViewModel by viewModels()
}
