/*
 * Shows a selectable list of baskets and starts a session with the chosen one. The fragment's view
 * is a ComposeView that renders SelectBasketScreen, passing player ids taken from the navigation
 * arguments or, if those are absent, the current player's id. The screen gets its
 * SelectBasketViewModel from a factory seeded with those ids and renders the basket list once
 * AsyncContent provides it. The bottom button sets a flag on ShootViewModel and then navigates to
 * the intro carousel, forwarding the incoming arguments plus the first selected basket id.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.basketball.redesign.viewmodels.home.SelectBasketViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class SelectBasketFragment : Fragment() {
    private val args: SelectBasketFragmentArgs by navArgs()

    /**
     * Lazy, so the persistence service is queried only on first access, which happens only when no
     * player ids were passed; requireContext means the fragment must be attached by then.
     */
    val player by lazy { AndroidFirestorePersistenceService_.getInstance_(requireContext()).currentPlayer }

    @Composable fun SelectBasketScreen(
        sessionPlayerIds: List<String>,
    ) {
        // viewModel() keeps one instance per owner, so this factory runs only on first creation;
        // later sessionPlayerIds do not rebuild the model.
        val model: SelectBasketViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    // The factory ignores aClass and always builds a SelectBasketViewModel.
                    return SelectBasketViewModel(sessionPlayerIds) as T
                }
            }
        )

        DefaultScreen("select_basket") {
            AsyncContent(model){ (basketList) ->
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(horizontal = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // An empty leading item, combined with spacedBy, puts a 15dp gap above the
                    // first basket.
                    item { }
                    itemsIndexed(basketList.items) { index, item ->
                        val checked by item.isSelected.collectAsState()
                        MenuItemSmall(item.value.name, painterRight = if (checked) R.drawable.ic_check_circle else null) {
                            basketList.toggle(index)
                        }
                    }
                }
                // Starts as an empty list, so basketId stays null until the selection flow emits.
                val selections = model.selection.collectAsState(listOf()).value
                // Only the first selection is forwarded; with nothing selected the session starts
                // with a null basketId.
                val basketId = selections.firstOrNull()?.identifier
                BottomButton(text = "start_session") {
                    // The flag is set before navigating.
                    ShootViewModel.newSessionStartEnabled = true
                    val direction = SelectBasketFragmentDirections.actionSelectBasketFragmentToGameIntroCarouselFragment(args.sessionMode).apply {
                        challengeId = args.challengeId
                        multiPlayer = args.multiPlayer
                        persistence = args.persistence
                        playerIds = args.playerIds
                        this.basketId = basketId
                    }
                    findNavController().navigate(direction)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply{
        // Disposes the composition when the view lifecycle ends, not the fragment's, so it does
        // not outlive the view on the back stack.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
        )
        setContent {
            MaterialTheme {
                activity?.let{
                    // For example, passed ids ["a", "b"] become a two-element list, while null
                    // yields a single-element list of the current player.
                    val playerIds = args.playerIds?.toList() ?: listOf(player.identifier)
                    SelectBasketScreen(sessionPlayerIds = playerIds)
                }
            }
        }
    }
}
