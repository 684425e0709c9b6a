/*
 * Shows the baskets of one court and lets the user pick one to start a session or add a new one.
 * The persistence service and the court it loads are each created once per composition, and the
 * court is passed into BasketsViewModel through a custom factory. The showAddBasketDialog flag is
 * shared between the toolbar add button, which sets it, and AddBasket, which clears it on dismiss.
 * Both a tapped row and a newly created basket end in viewModel.startSession.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.DialogTextField
import com.miletor.basketball.redesign.ui.components.MenuItemSmall
import com.miletor.basketball.redesign.viewmodels.courts.BasketsViewModel
import com.miletor.shared.model.firebase.Court
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.PersistenceService
import unnamed.localizedString

@Composable
fun BasketsScreen(
    courtId: String
) {
    // Read here because the calculation lambda of remember is not composable, so it cannot read
    // LocalContext itself.
    val context = LocalContext.current
    val persistence: PersistenceService = remember {
        AndroidFirestorePersistenceService_.getInstance_(context)
    }
    // remember has no key, so a different courtId passed on a later recomposition does not reload
    // the court.
    val court = remember {
        persistence.get(courtId, Court::class.java)
    }
    // A custom factory is needed because BasketsViewModel takes the court in its constructor.
    // create runs only when no view model exists yet for this owner, so later court values never
    // rebuild it.
    val viewModel: BasketsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The requested modelClass is ignored, and a BasketsViewModel is returned for any
            // type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: java.lang.Class<T>): T {
                return BasketsViewModel(court!!) as T
            }
        }
    )

    val showAddBasketDialog = remember { mutableStateOf(false) }

    DefaultScreen(
        toolbar = {
            BackToolbar(
                title = localizedString("choose_basket_from", court.name),
                trailingContent = {
                    IconButton(onClick = {
                        showAddBasketDialog.value = true
                    }) {
                        Icon(Icons.Filled.Add, "")
                    }
                }
            )
        }
    ) {
        // The dialog is composed only while the flag is true, so its remembered name is dropped on
        // close and starts empty the next time.
        if (showAddBasketDialog.value) {
            AddBasket(
                showDialog = showAddBasketDialog,
                court = court,
                viewModel = viewModel,
            )
        }

        LazyColumn (
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Each row maps to one basket, and tapping it starts a session for that basket.
            items(court.baskets) { basket ->
                MenuItemSmall(
                    title = basket.name,
                    onClick = {
                        viewModel.startSession(basket)
                    }
                )
            }
        }
    }
}

/**
 * Positive click creates the basket from the typed name and starts a session with the basket
 * handed to the callback. The button is enabled only for names with a non-whitespace character, so
 * "  " stays disabled.
 */
@Composable
private fun AddBasket(
    showDialog: MutableState<Boolean>,
    court: Court,
    viewModel: BasketsViewModel
) {
    val basketName = remember { mutableStateOf("") }
    DialogTextField(
        title = localizedString("enter_basket_name"),
        value = basketName,
        placeholder = localizedString("basket_name_placeholder", court.name),
        positiveButton = "add_basket",
        onDismiss = {
            showDialog.value = false
        },
        onPositiveClicked = {
            viewModel.createBasket(basketName.value
            ) { basket ->
                viewModel.startSession(basket)
            }
        },
        enabled = basketName.value.isNotBlank()
    )
}
