package com.miletor.basketball.redesign.ui.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.miletor.basketball.redesign.base.DefaultActivitySurface
import com.miletor.basketball.redesign.viewmodels.base.CarouselViewModel

/**
 * Shows the pages of a carousel (the welcome carousel, a game's intro). Subclasses only say which
 * view model holds the pages and what finishing the carousel does.
 */
abstract class CarouselFragment : Fragment() {

    abstract val viewModel: CarouselViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposed with the view, so a recreated view composes the carousel afresh.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    DefaultActivitySurface {
                        CarouselScreen(viewModel)
                    }
                }
            }
        }
    }
}
