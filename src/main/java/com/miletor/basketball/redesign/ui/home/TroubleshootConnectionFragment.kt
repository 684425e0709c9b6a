/*
 * Shows a troubleshooting screen with two outlined buttons that open an FAQ link and a support
 * link through the Compose URI handler. onCreateView builds the Compose UI first, then
 * onViewCreated fills both URL fields from Firebase Remote Config. The click lambdas read the
 * fields only when pressed, so they see the values loaded after composition began. A URL that is
 * missing or blank stays null, and its button then does nothing.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar

class TroubleshootConnectionFragment : Fragment() {
    
    /**
     * Null until onViewCreated runs, and stays null when the remote value is blank. It is a plain
     * field rather than Compose state, which works here because only the click lambda reads it and
     * never during composition.
     */
    private var faqUrl: String? = null
    private var supportUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle rather than the
            // fragment's own, so a view rebuilt after a return from the back stack gets a fresh
            // composition.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    TroubleshootScreen()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after onCreateView, so the screen is already composed when these fields are
        // assigned.
        super.onViewCreated(view, savedInstanceState)
        
        // Read URLs from Firebase Remote Config
        faqUrl = FirebaseRemoteConfig.getInstance()
            .getString("url_faq")
            .takeIf { it.isNotBlank() }
        
        // Same blank-to-null rule as the FAQ URL: a value of only spaces leaves supportUrl null,
        // so the support button becomes a no-op.
        supportUrl = FirebaseRemoteConfig.getInstance()
            .getString("url_support")
            .takeIf { it.isNotBlank() }
    }

    @Composable
    private fun TroubleshootScreen() {
        val uriHandler = LocalUriHandler.current
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
        ) {
            BackToolbar(stringResource(R.string.troubleshoot_my_connection))
            
            // weight(1f) gives this column all the height below the toolbar, and
            // Arrangement.Center centers the buttons vertically within that space.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 15.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // FAQ Button
                Button(
                    onClick = {
                        faqUrl?.let { uriHandler.openUri(it) }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(45.dp)
                        .background(Color.Transparent),
                    shape = RoundedCornerShape(6.dp),
                    border = BorderStroke(1.dp, colorResource(R.color.borderColor)),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = colorResource(R.color.textColor)
                    )
                ) {
                    // Transparent fill plus a 1dp border leaves this button looking outline-only,
                    // and the support button copies the same styling.
                    Text(text = stringResource(R.string.troubleshoot_faq_question))
                }
                
                Spacer(modifier = Modifier.height(15.dp))
                
                // Contact Support Button
                Button(
                    onClick = {
                        supportUrl?.let { uriHandler.openUri(it) }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(45.dp)
                        .background(Color.Transparent),
                    shape = RoundedCornerShape(6.dp),
                    border = BorderStroke(1.dp, colorResource(R.color.borderColor)),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = colorResource(R.color.textColor)
                    )
                ) {
                    Text(text = stringResource(R.string.troubleshoot_contact_support_by_email))
                }
                
                // The trailing spacer counts toward the centered content: 45 + 15 + 45 + 15 =
                // 120dp is centered, so the two buttons sit 7.5dp above the exact middle of the
                // area.
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }
}
