/*
 * Shows an invitation screen in Jetpack Compose and recolors the hosting activity's navigation bar
 * while the fragment is started. onCreateView returns a ComposeView whose content is
 * InvitationScreen inside MaterialTheme. The screen stacks a back toolbar, a white card, and,
 * pinned to the bottom, a reject text link above an accept button. onStart and onStop form a pair:
 * the bar is orange only between them.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton

class InvitationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal to the fragment's view lifecycle rather than the window, so a view rebuilt
        // after returning from the back stack gets a fresh composition.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
        )
        setContent {
            MaterialTheme { InvitationScreen() }
        }
    }

    override fun onStart() {
        super.onStart()
        // A null theme resolves the plain color resource; requireContext cannot throw here because
        // the fragment is attached while started.
        activity?.window?.navigationBarColor = requireContext().resources.getColor(R.color.orange, null)
    }

    override fun onStop() {
        super.onStop()
        // Writes backgroundColor rather than restoring whatever color the bar had before onStart,
        // so the earlier color is lost.
        activity?.window?.navigationBarColor = requireContext().resources.getColor(R.color.backgroundColor, null)
    }


    @Composable
    fun InvitationScreen() {
        // Because background comes before systemBarsPadding, the color fills behind the status and
        // navigation bars while the children are inset from them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BackToolbar(title = (stringResource(R.string.invitation)))
            // weight(1f) gives this column all the height left after the toolbar.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weighted spacer further down takes up all free height, so SpaceBetween has
                // nothing left to distribute and the items stay packed at the top.
                Spacer(Modifier.height(15.dp))
                Column(
                    modifier = Modifier.padding(15.dp).wrapContentWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                }

                // Padding comes after the size modifiers, so the drawn white card is the screen
                // width minus 30dp and stays 225dp tall in total.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(225.dp)
                        .padding(vertical = 0.dp, horizontal = 15.dp),
                    color = colorResource(R.color.alwaysWhite),
                    elevation = 0.dp
                ) {

                }
                // Absorbs the leftover height, pushing the reject and accept column to the bottom.
                Spacer(Modifier.weight(1f))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Padding is placed before clickable, so the 30dp margins above and below the
                    // text are outside the tap area.
                    Text(
                        modifier = Modifier.padding(vertical = 30.dp, horizontal = 0.dp).clickable(
                            onClick = {

                            }),
                        text = stringResource(R.string.invite_reject),
                        color = colorResource(R.color.textColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                        textDecoration = TextDecoration.None
                    )
                    BottomButton(
                        text = stringResource(R.string.invite_accept)
                    ) {

                    }
                }
            }
        }
    }

}
