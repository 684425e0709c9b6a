/*
 * Shows a menu item's game modules and routes the chosen one either to basket selection or to the
 * game intro carousel. onCreateView decodes the menu item from its JSON argument, may schedule a
 * one-time automatic opening of the "FR" module, and hosts SessionMode, which observes the item's
 * module list and supplies the click handler that SessionModeContent wires into its layout. The
 * handler reads baskets from the SelectBasketViewModel built for the passed or current player ids.
 * Two process-wide flags are shared with other code: startedFromDynamicLink guards the automatic
 * opening, and ShootViewModel.newSessionStartEnabled is raised on the intro path.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.models.MainMenuItem
import com.miletor.basketball.redesign.ui.components.MenuItemLarge
import com.miletor.basketball.redesign.ui.components.VideoPlayer
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.observeAsState
import com.miletor.basketball.redesign.viewmodels.base.SelectionGroup
import com.miletor.basketball.redesign.viewmodels.home.SelectBasketViewModel
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Basket
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.getModuleDescription
import unnamed.getModuleName
import unnamed.runDelayed

/**
 * Process-wide flag shared by every instance of this fragment. Once set, the automatic "FR"
 * opening never runs again until the process restarts.
 * Top-level mutable flag: one value for the whole process, starting false.
 */
var startedFromDynamicLink = false

class SessionModeFragment : Fragment() {

    private val args: SessionModeFragmentArgs by navArgs()

    /**
     * Resolved on first use only; the view-model factory below reads it just when no player ids
     * were passed in.
     */
    private val player by lazy { AndroidFirestorePersistenceService_.getInstance_(requireContext()).getCurrentPlayer() }

    /**
     * A custom factory is needed because SelectBasketViewModel takes the player id list in its
     * constructor; the delegate builds it the first time selectBasketViewModel is read.
     */
    private val selectBasketViewModel: SelectBasketViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SelectBasketViewModel(args.playerIds?.toList() ?: listOf(player.getIdentifier())) as T
            }
        }
    }

    @Composable
    fun SessionMode(item: MainMenuItem) {
        Log.d(TAG, "item group " + item.group)
        // Starts from an empty list until the LiveData emits; a null emission also falls back to
        // empty.
        val allGameModules = item.gameModules.observeAsState(listOf()).value ?: listOf()
        Log.d(TAG, "allGameModules $allGameModules")

        SessionModeContent(allGameModules, item) {
            // Basket ids come only from a Loaded state and only from the first selection group:
            // groups [[b1,b2],[b3]] give [b1,b2]. Any other state, or no groups, yields an empty
            // list and so the intro path.
            val basketIdList = (selectBasketViewModel.state.value as? Loaded<*>)?.let {
                (it.value as List<SelectionGroup<Basket>>?)?.firstOrNull()?.items?.map { it.value.identifier }
            } ?: listOf<String>()
            Log.d(TAG, "basketIds $basketIdList")

            // With baskets to choose from, the user goes to basket selection, which also receives
            // the module name; without any, the flow goes straight to the intro carousel.
            if (basketIdList.isNotEmpty()) {
                val action = SessionModeFragmentDirections.actionSessionModeFragmentToSelectBasketFragment(it.abbr, it.getModuleName())
                action.setChallengeId(it.challengeId)
                action.setMultiPlayer(it.multiplayer.toString())
                action.setPersistence(it.isPersistence)
                action.setPlayerIds(args.playerIds)
                findNavController().navigate(action)
            } else {
                val action = SessionModeFragmentDirections.actionSessionModeFragmentToGameIntroCarouselFragment(it.abbr)
                action.setChallengeId(it.challengeId)
                action.setMultiPlayer(it.multiplayer.toString())
                action.setPersistence(it.isPersistence)
                action.setPlayerIds(args.playerIds)
                // Only this branch raises the shared ShootViewModel flag, and it does so before
                // navigating; the basket-selection branch leaves it unchanged.
                ShootViewModel.newSessionStartEnabled = true
                findNavController().navigate(action)
            }

        }
    }

    @Composable
    fun ColumnScope.GameModulesContentView(mainMenuItem: MainMenuItem?) {
        val context = LocalContext.current
        val event by LocalLifecycleOwner.current.lifecycle.observeAsState()

        val player = remember {
            ExoPlayer.Builder(context).build()
        }
        DisposableEffect(player) {
            onDispose { player.release() }
        }
        val coroutineScope = rememberCoroutineScope()

        // Play only while the screen is started or resumed
        when (event) {
            Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> {
                player.playWhenReady = true
            }

            else -> {
                player.playWhenReady = false
            }
        }


        Spacer(modifier = Modifier.height(10.dp))
        // A non-blank video link wins over the image, so at most one is shown; with neither, only
        // the spacers and the description appear.
        if (mainMenuItem?.segmentVimeo?.isNotBlank() == true) {
            // The player is a BoxScope extension; the column gives it none.
            Box {
                VideoPlayer(
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                    url = mainMenuItem!!.segmentVimeo!!,
                    thumbNail = mainMenuItem.segmentImage

                )
            }
        } else mainMenuItem?.segmentImage?.let { image ->
            GlideImage(
                imageModel = { image },
                modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp)),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
        }
        Spacer(modifier = Modifier.height(15.dp))

        // A missing description renders as an empty Text, keeping the layout unchanged.
        val segmentDescription: String = mainMenuItem?.segmentDescription ?: ""
        Text(
            text = segmentDescription,
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }

    @Composable
    fun SessionModeContent(allGameModules: List<GameModule2>, mainMenuItem: MainMenuItem?, onItemClick: (GameModule2) -> Unit) {
        DefaultScreen(mainMenuItem?.displayName ?: "") {
                // The list is built inside AsyncContent, driven by selectBasketViewModel; passing
                // it here is what first creates that view model.
                AsyncContent(selectBasketViewModel) {
                LazyColumn(
                    modifier = Modifier.navigationBarsPadding(),
                    contentPadding = PaddingValues(horizontal = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                // Layout depends on module count: zero shows nothing; one shows the optional
                // header plus a bottom start button; two or more show the header and one large row
                // per module, each wired to onItemClick.
                if (allGameModules.isNotEmpty()) {
                    // The header appears only when the menu item asks for it and at least one
                    // module exists.
                    if (mainMenuItem?.shouldShowModuleContent == true) item {
                        GameModulesContentView(
                            mainMenuItem
                        )
                    }
                    if (allGameModules.size > 1) {
                        items(allGameModules) {
                            MenuItemLarge(
                                it.getModuleName(),
                                it.getModuleDescription(),
                                onClick = {
                                    onItemClick(it)
                                })
                        }
                    }
                }
            }
            if (allGameModules.size == 1) {
                // weight(1f) takes the column's leftover height, pushing the button to the bottom
                // of the screen.
                Spacer(modifier = Modifier.weight(1f))
                // With a single module the list has no row for it, so this button is the only way
                // to start it.
                BottomButton(text = "weekly_challenge_start", onClick = {
                    onItemClick(allGameModules.last())

                })
            }
            }
        }
    }

    companion object {
        private val TAG: String = SessionModeFragment::class.java.getSimpleName()
    }

    @Preview(showBackground = true, widthDp = 360, heightDp = 740)
    @Composable
    fun SessionModePreview() {
        // Empty modules and a default item exercise the zero-module layout: no rows and no button.
        SessionModeContent(listOf(), MainMenuItem(), {})
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The menu item arrives as JSON text; !! throws if the argument is null, while a blank
            // string or a parse that yields null falls back to a default MainMenuItem.
            val item = args.menuItem!!.takeIf { it.isNotBlank() }?.let {
                val parsed: MainMenuItem? = GsonBuilder().serializeNulls().create().fromJson(it, object : TypeToken<MainMenuItem>() {}.type)
                parsed
            } ?: MainMenuItem()
            // Dispose of the Composition when the view's LifecycleOwner
            // is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            // Opens the "FR" module once, shortly after the screen is shown
            if (args.canStartSession && !startedFromDynamicLink) {
                // The delayed block posts back to the UI thread because the NavController must be
                // used there; if the fragment is detached, activity is null and nothing happens.
                runDelayed(500) {
                    activity?.runOnUiThread {
                        val action = SessionModeFragmentDirections.actionSessionModeFragmentToGameIntroCarouselFragment(
                            "FR"
                        )
                        // Checks that the current destination still owns this action; if the user
                        // moved on during the delay, navigate would throw, so the opening is
                        // skipped.
                        if (findNavController().currentDestination?.getAction(action.actionId) != null) {
                            findNavController().navigate(action)

                            // Set only after a real navigation, so a skipped attempt leaves a
                            // later instance free to try again.
                            startedFromDynamicLink = true
                        }
                    }
                }
            }
            setContent {
                MaterialTheme {
                    // Back closes the whole activity instead of returning to an earlier
                    // destination.
                    BackHandler {
                        AppHelper.getActivity(context)?.finish()
                    }
                    SessionMode(item)
                }
            }
        }
    }
}
