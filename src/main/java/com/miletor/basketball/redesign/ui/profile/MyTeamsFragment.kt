/*
 * Shows a list of teams from MyTeamsViewModel as tappable cards and lets the user leave one after
 * confirming in a dialog. onCreateView hosts the Compose tree in a ComposeView. MyTeams observes
 * the view model's teams and error LiveData and holds which team was tapped and whether the dialog
 * is open. Only a plain list and a click callback go down to MyTeamsContent and TeamItem.
 * Confirming calls leaveTeam with the chosen team's identifier, and errors appear as a toast.
 */
package com.miletor.basketball.redesign.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.profile.MyTeamsViewModel
import com.miletor.shared.model.Team
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import java.util.Locale

class MyTeamsFragment : Fragment() {
    /**
     * Lazy, so the view model is first built inside onCreateView's content, when the fragment is
     * attached and activity is available for the factory's Application cast.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(activity?.application as com.miletor.basketball.Application)
        ).get(MyTeamsViewModel::class.java)
    }
    @Composable
    private fun MyTeams(
        model: MyTeamsViewModel,
    ) {
        val context = LocalContext.current
        val databaseService = AndroidFirestorePersistenceService_.getInstance_(context)
        
        // The empty initial list makes the LazyColumn draw nothing until the LiveData first emits.
        val myTeams by model.teams.observeAsState(initial = arrayListOf())
        val error by model.error.observeAsState()

        // remember keeps these values across recompositions but not across configuration changes,
        // so an open dialog closes on rotation.
        val showLeaveTeamPopUp = remember { mutableStateOf(false) }
        // This placeholder keeps teamToLeave non-null before any tap. newInstance runs on every
        // recomposition, but remember keeps only the first result.
        val dummyTeam = databaseService.newInstance(Team::class.java)
        val teamToLeave = remember {
            mutableStateOf(dummyTeam)
        }

        // Keyed on error, so a toast shows once each time the error value changes. A null error
        // relaunches the effect but shows nothing.
        LaunchedEffect(error) {
            if (error != null) {
                Toast.makeText(context, error?.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }

        MyTeamsContent(
            myTeams
        ) {
            // The team is stored before the flag is set, so when the dialog composes it reads the
            // team just tapped.
            teamToLeave.value = it
            showLeaveTeamPopUp.value = true
        }

        // Every exit path (dismiss, cancel, leave) clears the flag. Leave first calls leaveTeam
        // with the stored identifier.
        if (showLeaveTeamPopUp.value) {
            val teamName = teamToLeave.value.name
            Dialog(
                title = stringResource(R.string.profile_leave_team),
                message = stringResource(R.string.are_you_sure_you_want_to_leave_team, teamName),
                negativeButton = stringResource(R.string.profile_cancel),
                positiveButton = stringResource(R.string.profile_leave),
                onDismiss = { showLeaveTeamPopUp.value = false },
                onNegativeClicked = { showLeaveTeamPopUp.value = false },
                onPositiveClicked = {
                    model.leaveTeam(teamToLeave.value.identifier)
                    showLeaveTeamPopUp.value = false
                }
            )
        }
    }

    @Composable
    private fun MyTeamsContent(
        myTeams: List<Team>,
        onClick: (Team) -> Unit
    ) {
        // systemBarsPadding keeps the toolbar and the list clear of the status and navigation
        // bars.
        Column(
            Modifier.fillMaxSize().background(colorResource(id = R.color.backgroundColor)).systemBarsPadding()
        ){
            BackToolbar(
                title = stringResource(R.string.my_teams)
            )

            LazyColumn(
                contentPadding = PaddingValues(horizontal = 15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                // No key is given, so items are tracked by position. The inner lambda's team
                // shadows the outer one with the same value.
                items(myTeams) { team ->
                    TeamItem(team) { team ->
                        onClick.invoke(team)
                    }
                }
            }
        }
    }

    /**
     * An empty list needs no view model, so the preview shows only the toolbar and background.
     */
    @Preview
    @Composable
    private fun MyTeamsPreview() {
        MyTeamsContent(emptyList()) {}
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun TeamItem(team: Team, onClick: (Team) -> Unit) {
        // The fixed 75dp height plus SpaceBetween in the inner Column puts the name at the top and
        // the hint at the bottom of every card.
        Card(
            onClick = { onClick.invoke(team) },
            modifier = Modifier.fillMaxWidth().height(75.dp),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {
            Column(
                Modifier.fillMaxSize().padding(15.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Locale.ROOT makes the uppercasing independent of the device language, so the
                // same name always renders the same way.
                Text(
                    text = team.name.uppercase(Locale.ROOT),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                )
                Text(
                    text = stringResource(R.string.tap_to_leave_the_team),
                    color = colorResource(id = R.color.lightBlack),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed with the fragment's view lifecycle rather than the
            // fragment's, so a view torn down on the back stack releases its composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    // MaterialTheme supplies the default typography and colors that Card and Text
                    // fall back on.
                    MyTeams(viewModel)
                }
            }
        }
    }
}
