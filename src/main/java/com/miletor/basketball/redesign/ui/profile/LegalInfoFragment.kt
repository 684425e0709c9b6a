/*
 * Shows a legal-information screen built with Jetpack Compose inside a fragment. onCreateView
 * hosts a ComposeView that renders LegalScreen, which reads a link from Firebase Remote Config and
 * appends it as a styled, tagged span after the legal body text. LegalScreenContent puts a back
 * toolbar above a scrollable list holding that text. Tapping inside the tagged span calls a
 * callback that opens the remote link, or a fixed fallback, through the platform URI handler.
 */
package com.miletor.basketball.redesign.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.scrollbar

class LegalInfoFragment : Fragment() {

    @Composable
    private fun LegalPreview(){
        val appText = buildAnnotatedString {
            append("test")
        }

        LegalScreenContent(appText) { }
    }

    @Composable
    fun LegalScreen() {
        // Null when the remote config value is missing or blank
        val removeAdsLink = FirebaseRemoteConfig.getInstance()
            .getString("url_declaration_of_conformity")
            .takeIf { it.isNotBlank() }
        // LocalUriHandler can only be read during composition, so it is captured here for the
        // click callback that runs later.
        val uriHandler = LocalUriHandler.current
        val appText = buildAnnotatedString {
            append(stringResource(R.string.legal_body_text))
            append("\n")
            // The annotation marks the character range of the link text so the click handler can
            // tell taps on the link from taps on the body text; pop() closes that range right
            // after the link.
            pushStringAnnotation(
                tag = "declaration_of_conformity",
                annotation = "http://www.vendor.example/declaration_of_conformity"
            )
            withStyle(style = SpanStyle(
                color = colorResource(id = R.color.textColor)
            )) { append(removeAdsLink ?: "https://shop.example/pages/declaration-of-conformity") }
            pop()
        }

        LegalScreenContent(appText) {
            uriHandler.openUri(removeAdsLink ?: "https://shop.example/pages/declaration-of-conformity")
        }
    }

    @Composable
    private fun LegalScreenContent(appText: AnnotatedString, openUrl: () -> Unit){
        // One list state is shared by the LazyColumn and the scrollbar modifier, so the scrollbar
        // follows the list's scroll position.
        val listState  = rememberLazyListState()
        Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(color = colorResource(id = R.color.backgroundColor))
                    .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            BackToolbar(
                title = stringResource(R.string.toolbar_legal).uppercase()
            )

            // weight(1f) gives the list the height left below the toolbar, so long text scrolls
            // inside it.
            LazyColumn(
                modifier =  Modifier
                    .weight(1f)
                    .scrollbar(listState, horizontal = false),
                state = listState,
                contentPadding = PaddingValues(15.dp)
            ){
                item {
                    // A tap's character offset is used as both start and end of the annotation
                    // query, so only annotations covering that character are returned. For
                    // example, with 100 body characters and a newline, the link starts at offset
                    // 101: a tap at offset 50 finds nothing and does nothing, while a tap at
                    // offset 105 finds the tag.
                    ClickableText(
                        text = appText,
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(
                            color = colorResource(id = R.color.textColor),
                            fontSize = 15.sp,
                            fontFamily = FontFamily(
                                Font(R.font.arco_pro_regular)
                            )
                        ),
                        onClick = { offset ->
                            appText.getStringAnnotations(
                                tag = "declaration_of_conformity",
                                start = offset,
                                end = offset
                            )
                                .firstOrNull()?.let {
                                    // Only the annotation's presence is checked; the address that
                                    // gets opened comes from the openUrl callback.
                                    openUrl()
                                }
                        }
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition is tied to the fragment's view lifecycle, not the fragment itself,
            // so it is disposed whenever the view is destroyed, for example when the fragment goes
            // onto the back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed((viewLifecycleOwner)))
            setContent {
                MaterialTheme {
                    LegalScreen()
                }
            }
        }
    }
}
