/*
 * Shows an invite-friends screen in a fragment: it loads an invite link through
 * InviteFriendsViewModel and lets the user share it through the system share sheet. InviteFriends
 * reads model.link as Compose state and owns the progressBar flag. It passes both, with two
 * callbacks, to InviteFriendsContent, which builds the UI from the current NetworkResult. Branches
 * in InviteFriendsContent report spinner visibility back through onUpdateProgressBar. Retry
 * buttons in OfflineView call onGetInvite, which runs model.getInviteLink().
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.ui.components.OfflineView
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.basketball.redesign.viewmodels.profile.InviteFriendsViewModel

class InviteFriendsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition is tied to the fragment's view lifecycle rather than the fragment's
            // own, so it is disposed when the view is destroyed, for example when the fragment
            // goes onto the back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    InviteFriends()
                }
            }
        }
    }

    @Composable
    private fun InviteFriendPreview() {
        InviteFriendsContent(
            result = null,
            progressBar = false,
            onUpdateProgressBar = {},
            onGetInvite = {}
        )
    }

    @Composable
    private fun InviteFriendsContent(
        result: NetworkResult<String>?,
        progressBar: Boolean,
        onUpdateProgressBar: (Boolean) -> Unit,
        onGetInvite: () -> Unit
    ) {
        val context = LocalContext.current

        // Kept in remembered state so the share click lambda reads the link formatted by the most
        // recent Success composition, not a captured copy.
        var shareData by remember { mutableStateOf("") }
        // Changed during composition by the branches below: Error and Loading center the content
        // vertically, and Success top-aligns the description and share card.
        var verticalArrangement by remember { mutableStateOf(Arrangement.Top) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .statusBarsPadding()
        ) {

            BackToolbar(stringResource(R.string.invite_friends))

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = verticalArrangement,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                when (result) {
                    is NetworkResult.Error -> {
                        // An error hides the spinner. OfflineView appears only when the error
                        // reports no connection, so a connected error leaves this area empty.
                        onUpdateProgressBar(false)
                        verticalArrangement = Arrangement.Center
                        if (!result.isConnected) {
                            OfflineView { onGetInvite() }
                        }
                    }
                    is NetworkResult.Loading -> {
                        verticalArrangement = Arrangement.Center
                        // This writes InviteFriends' progressBar state, which triggers a
                        // recomposition with progressBar true, so the spinner below appears.
                        onUpdateProgressBar(true)
                    }
                    is NetworkResult.Success -> {
                        // Null data becomes an empty string through orEmpty, so the formatted
                        // share text is still built, just without a link inserted.
                        shareData = stringResource(R.string.invite_friends_link, result.data.orEmpty())
                        verticalArrangement = Arrangement.Top
                        onUpdateProgressBar(false)
                        Text(
                            text = stringResource(R.string.invite_friends_desc),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(15.dp),
                            color = colorResource(id = R.color.textColor),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(
                                Font(R.font.arco_pro_regular)
                            ),
                        )
                        Spacer(modifier = Modifier.height(15.dp))
                        SendLink {
                            // A plain-text ACTION_SEND intent lets any app that accepts shared
                            // text receive the invite message.
                            val sendIntent: Intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, shareData)
                                type = "text/plain"
                            }
                            // The chooser wrapper makes the system show the app picker each time;
                            // the null argument means the picker has no custom title.
                            val shareIntent = Intent.createChooser(sendIntent, null)

                            // Uses the composition's LocalContext, which comes from the
                            // ComposeView created with requireContext().
                            context.startActivity(shareIntent)
                        }
                    }
                    // Before the LiveData has emitted, result is null, so the screen shows the
                    // offline retry view until a first result arrives.
                    null -> {
                        OfflineView { onGetInvite() }
                    }
                    else -> {}
                }

                // Drawn after the when block in the same column, so the spinner sits below
                // whatever the current branch rendered.
                if (progressBar) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(30.dp),
                        color = colorResource(id = R.color.textColor),
                        strokeWidth = 3.dp
                    )
                }
            }
        }
    }

    /**
     * The clickable Card overload is marked experimental in Material, which makes the opt-in
     * required. The whole 75 dp card is the tap target.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun SendLink(onClick: () -> Unit) {

        Card(
            onClick = onClick,
            modifier = Modifier
                .height(75.dp)
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.cardColor),
            elevation = 0.dp
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {

                // The icon is decorative: a null contentDescription keeps accessibility services
                // from announcing it separately from the text.
                Icon(
                    modifier = Modifier
                        .padding(horizontal = 15.dp)
                        .size(15.dp),
                    painter = painterResource(R.drawable.ic_copy),
                    tint = colorResource(id = R.color.textColor),
                    contentDescription = null,
                )

                Text(
                    text = stringResource(R.string.share_via_other_apps),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.arco_pro_regular,
                            weight = FontWeight.SemiBold
                        )
                    )
                )
            }
        }
    }

    /**
     * Owns the screen's state and hands it to the stateless InviteFriendsContent. By default the
     * view model comes from the composition's ViewModelStoreOwner, so it is not recreated on
     * recomposition.
     */
    @Composable
    fun InviteFriends(
        model: InviteFriendsViewModel = viewModel()
    ) {
        // observeAsState starts from the LiveData's current value, so result is null until
        // something is posted to link.
        val result = model.link.observeAsState().value
        // Because this uses remember and not rememberSaveable, the flag resets to false whenever
        // this composable re-enters composition.
        var progressBar by remember { mutableStateOf(false) }

        InviteFriendsContent(
            result = result,
            progressBar = progressBar,
            onUpdateProgressBar = { progressBar = it },
            onGetInvite = { model.getInviteLink() }
        )
    }
}
