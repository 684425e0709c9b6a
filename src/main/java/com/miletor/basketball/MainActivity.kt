/*
 * MainActivity hosts the tabbed main screen: a Compose scaffold with a five-tab bottom bar over an
 * animated navigation graph that also holds settings, ball and announcement-video routes. On
 * creation it resumes or summarizes a shoot session held by the ShootService, loads sites, reads
 * the onboarding order from Remote Config, routes the launch intent through handleIntent or else
 * handleDeepLink, and watches Firebase auth so a sign-out returns to the login screen. Deep links
 * post flags to view models and store a pending route in navigateToDestination, which
 * NavigationGraph consumes when it composes. Local "OnBoardingFlow" broadcasts start onboarding
 * steps, and permission results restart equipment scanning, friends discovery and location
 * updates.
 */
package com.miletor.basketball

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.activities.NewIntentHandlerActivity
import com.miletor.basketball.redesign.base.DefaultActivitySurface
import com.miletor.basketball.redesign.base.defaultAnimationComposable
import com.miletor.basketball.redesign.base.unanimatedComposable
import com.miletor.basketball.redesign.models.BottomNavItem
import com.miletor.basketball.redesign.ui.components.AnnouncementVideoScreen
import com.miletor.basketball.redesign.ui.profile.BallInfoScreen
import com.miletor.basketball.redesign.ui.profile.ChangeBallNameScreen
import com.miletor.basketball.redesign.ui.profile.MyBallsScreen
import com.miletor.basketball.redesign.ui.profile.SettingsScreen
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.utils.OnboardingStep
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.SubscriptionViewModel
import com.miletor.basketball.redesign.viewmodels.courts.SitesViewModel
import com.miletor.basketball.redesign.viewmodels.home.HomeViewModel
import com.miletor.basketball.redesign.viewmodels.home.OnboardingViewModel
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardViewModel
import com.miletor.basketball.redesign.viewmodels.profile.FriendsViewModel
import com.miletor.basketball.redesign.viewmodels.profile.ProfileViewModel
import com.miletor.basketball.redesign.viewmodels.profile.SettingsViewModel
import com.miletor.basketball.redesign.viewmodels.shooter_profile.ShooterProfileViewModel
import com.miletor.basketball.redesign.viewmodels.stats.StatsViewModel
import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.model.android.AndroidBallManager
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.model.firebase.Session
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.modules.StorageModuleBase
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidLocationService
import com.miletor.shared.services.AndroidLocationService_
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import unnamed.sessionToBundle
import unnamed.getModuleName

/**
 * Extends NewIntentHandlerActivity, whose handleIntent gets the launch intent first;
 * handleDeepLink runs only when handleIntent returns false.
 */
class MainActivity : NewIntentHandlerActivity() {
    /**
     * Assigned near the end of onCreate; onDestroy only reads it through a non-null
     * authStateListener, which is set after it.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Kept so onDestroy can remove the same listener instance that onCreate added.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Assigned inside setContent during composition, so BottomBar, NavigationGraph and
     * handleDeepLink with resetBottomBar set must only run after the content has composed once.
     */
    lateinit var navController: NavHostController
    /**
     * The route the nav host starts on; it is read each time MainScreenView composes.
     */
    var startDestination :String = BottomNavItem.Home.screen_route
    /**
     * The pending route from a deep link. An empty value means nothing is pending. It is a plain
     * field and not Compose state, so setting it does not recompose anything. It takes effect only
     * when NavigationGraph next composes, or at once through the resetBottomBar path.
     */
    private var navigateToDestination = ""

    /**
     * Each of these is created lazily on first access and scoped to this activity. Those with a
     * ViewModelFactory get the app's own Application subclass, which is cast from the activity's
     * application. They are internal rather than private so other code in the module can reach
     * them through this activity.
     */
    internal val sitesViewModel: SitesViewModel by viewModels()
    internal val settingsViewModel: SettingsViewModel by viewModels()
    internal val shooterProfileViewModel: ShooterProfileViewModel by viewModels { ViewModelFactory(application as Application) }
    internal val friendsViewModel: FriendsViewModel by viewModels { ViewModelFactory(application as Application) }
    internal val homeViewModel: HomeViewModel by viewModels()
    internal val statsViewModel: StatsViewModel by viewModels { ViewModelFactory(application as Application) }
    internal val profileViewModel: ProfileViewModel by viewModels { ViewModelFactory(application as Application) }
    internal val leaderboardViewModel: LeaderboardViewModel by viewModels { ViewModelFactory(application as Application) }
    internal val subscriptionViewModel: SubscriptionViewModel by viewModels { ViewModelFactory(application as Application) }
    /**
     * Observed only inside setContent, where its showOnBoarding value can start the onboarding
     * flow.
     */
    private val onBoardingViewModel: OnboardingViewModel by viewModels()

    /**
     * The default step order, which lasts only until onCreate. There it is always replaced by the
     * Remote Config list, or by an empty list when none is configured.
     */
    private var onBoardingFlow = arrayListOf("profile", "subscription", "goals", "fingerprint")


    companion object {
        // The simple class name, "MainActivity", exposed through getTAG.
        private val TAG: String = MainActivity::class.java.simpleName
        fun getTAG(): String {
            return TAG
        }

        const val OPEN_FEEDBACK = "OPEN_FEEDBACK"

        // Intent actions that only switch tabs. The digits follow the bottom bar order: "0" Home,
        // "1" Leaders, "2" Courts, "3" Stats, "4" Profile.
        const val HOME_ACTION = "0"
        const val LEADERBOARD_ACTION = "1"
        const val COURTS_ACTION = "2"
        const val STATS_ACTION = "3"
        const val PROFILE_ACTION = "4"

        // Intent actions that also post a flag to a view model before handleDeepLink picks the
        // tab.
        const val FRIEND_INVITE = "invite"
        const val SINGLE_SESSION = "home"
        const val WEEKLY_CHALLENGE = "weekly_challenge"
        const val LEADERS_LOCAL = "leaders"
        const val LEADERS_COMPETITION = "competition"

    }

    /**
     * Registered with LocalBroadcastManager for the "OnBoardingFlow" action in onCreate and
     * unregistered in onDestroy, so it receives only in-app broadcasts while this activity exists.
     */
    private val onBoardingStepReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val step = intent.getStringExtra("step")
            getTAG()
            "onReceive: $step"
            // A missing "step" extra is ignored. OnboardingStep.valueOf throws
            // IllegalArgumentException for any name that is not an enum constant, so senders must
            // use the exact constant name.
            if (step != null) onBoardingFlow(OnboardingStep.valueOf(step))
        }
    }



    /**
     * A running session takes priority: when sessionUUID is set, the session is resumed and
     * pending summaries are left alone. Otherwise, when the delegate is a DefaultDelegate, its
     * first pending summary is opened. With no ShootService, neither branch runs.
     */
    private fun checkCurrentSession(){
        val shootService = Application.getInstance().shootService
        var delegate: ShootService.DefaultDelegate? = null
        val newDelegate = shootService?.delegate
        if (newDelegate is ShootService.DefaultDelegate) delegate = newDelegate

        // The safe call makes this false when the service is null, and delegate is then null too,
        // so nothing happens.
        if (shootService?.sessionUUID != null) {
            resumeCurrentSession(shootService.sessionUUID.toString())
        }else if(delegate != null){
            openCurrentSessionFeedback(delegate)
        }
    }


    /**
     * Each handled step passes a progress fraction of (index + 1) / step count. The count is
     * converted to Float so the division is not integer division: a step at index 1 of 4 gives 2 /
     * 4.0 = 0.5, not 0.
     */
    private fun onBoardingFlow(step: OnboardingStep?) {
        // Only these three steps start an activity; any other step, or null, does nothing.
        when(step){
            OnboardingStep.EDIT_PROFILE -> {
                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra("PROFILE_DIRECTION", "EDIT_PROFILE")
                intent.putExtra("onBoardingProgress", (OnBoardingFlow.indexOfOnBoardingStep(OnboardingStep.EDIT_PROFILE) + 1)/(OnBoardingFlow.getOnboardingStepsArray().size).toFloat())
                intent.putExtra("isFromOnBoarding", true)
                startActivity(intent)
            }
            OnboardingStep.FINGERPRINT -> {
                val intent = Intent(this, HomeActivity::class.java)
                intent.putExtra("HOME_DIRECTION", "SHOOTER_PROFILE_INTRO")
                intent.putExtra("isFromOnBoarding", true)
                intent.putExtra("onBoardingProgress",
                    (OnBoardingFlow.indexOfOnBoardingStep(OnboardingStep.FINGERPRINT) + 1)/
                            (OnBoardingFlow.getOnboardingStepsArray().size).toFloat()
                )
                startActivity(intent)
            }
            // Unlike the other two branches, this intent carries no isFromOnBoarding extra.
            OnboardingStep.TOP_GOALS -> {
                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra("PROFILE_DIRECTION", "TOP_GOALS")
                intent.putExtra("onBoardingProgress", (OnBoardingFlow.indexOfOnBoardingStep(OnboardingStep.TOP_GOALS) + 1)/(OnBoardingFlow.getOnboardingStepsArray().size).toFloat())
                startActivity(intent)
            }
            else -> {}
        }

    }


    /**
     * Opens the summary for the oldest pending session id. The id is removed only after the
     * summary activity starts. If the Session is not found, the id stays pending and is tried
     * again the next time onCreate runs checkCurrentSession.
     */
    private fun openCurrentSessionFeedback(delegate: ShootService.DefaultDelegate) {
        val sessionId = delegate.pendingSummaries.firstOrNull()
        if (sessionId != null) {
            val firestoreService = AndroidFirestorePersistenceService_.getInstance_(this)
            // The lookup is asynchronous; the callback runs once the stored Session list arrives.
            firestoreService.get(sessionId, Session::class.java, true, false) { sessions ->
                val session = sessions!!.firstOrNull()
                if (session != null) {
                    val intent = Intent(this, MyStatsActivity::class.java)
                    intent.putExtra("MY_STATS_DIRECTION",
                        "SESSION_SUMMARY")
                    intent.putExtra("bundle", sessionToBundle(session))
                    startActivity(intent)
                    // Removing the id after the summary is shown means each pending summary opens
                    // at most once.
                    delegate.removePendingSummary(sessionId)
                }
            }
        }
    }

    /**
     * Rebuilds the launch bundle that HomeActivity's SHOOT_SESSION screen expects from the stored
     * Session, so an interrupted shoot session is reopened.
     */
    private fun resumeCurrentSession(sessionUUID: String) {
        val firestoreService = AndroidFirestorePersistenceService_.getInstance_(this)

        firestoreService.get(sessionUUID, Session::class.java, true, false) { sessions ->
            val session = sessions!!.firstOrNull()
            if (session != null) {
                // An unknown module name returns from the callback, and no activity is started.
                val module: GameModule2 = GameModules2.getModule(session.module) ?: return@get
                // The keys of playerData are the player ids in the session.
                val playerIds: Set<String> = session.playerData.keys
                // A session that includes the "casual" player id is resumed without persistence.
                val persistence = !playerIds.contains("casual")
                // Exactly one player gives "single"; any other count, including two players or
                // none, gives "local".
                val multiPlayer = if (playerIds.size == 1) "single" else "local"

                val intent = Intent(this, HomeActivity::class.java)
                intent.putExtra("HOME_DIRECTION", "SHOOT_SESSION")
                val bundle = Bundle()
                bundle.putString("sessionMode", module.abbr)
                bundle.putString("displayName",
                    getModuleName(module))
                bundle.putString("multiPlayer", multiPlayer)
                bundle.putBoolean("persistence", persistence)
                bundle.putStringArray("playerIds", playerIds.toTypedArray())
                intent.putExtra("bundle", bundle)
                startActivity(intent)
            }
        }
    }



    /**
     * Draws the five tabs and derives the selected one from the current back stack route. A route
     * with no tab, such as SETTINGS, leaves every tab unselected.
     */
    @Composable
    fun BottomBar() {
        val items = listOf(
            BottomNavItem.Home,
            BottomNavItem.Leaders,
            BottomNavItem.Courts,
            BottomNavItem.Stats,
            BottomNavItem.Profile,
        )
        BottomNavigation(
            modifier = Modifier.navigationBarsPadding(),
            backgroundColor = colorResource(id = R.color.backgroundColor),
            elevation = 0.dp
        ) {
            // Recomposes the bar whenever the current destination changes, so the highlight
            // follows navigation from any source.
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = navBackStackEntry?.destination?.route
            items.forEach { screen ->
                val selected = currentRoute == screen.screen_route
                BottomNavigationItem(
                    selected = selected,
                    onClick = {
                        navController.navigate(screen.screen_route) {
                            // Popping up to the graph's start route with saveState, plus
                            // launchSingleTop and restoreState, gives each tab its own saved back
                            // stack. Tapping the current tab also does not push a second copy.
                            // When the graph has no start route, the popUpTo step is skipped.
                            navController.graph.startDestinationRoute?.let { route ->
                                popUpTo(route) {
                                    saveState = true
                                }
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    icon = {
                        when (screen) {
                            is BottomNavItem.Home -> BottomNavIcon(selected = selected, item = BottomNavItem.Home)
                            is BottomNavItem.Leaders -> BottomNavIcon(selected = selected, item = BottomNavItem.Leaders)
                            is BottomNavItem.Courts -> BottomNavIcon(selected = selected, item = BottomNavItem.Courts)
                            is BottomNavItem.Stats -> BottomNavIcon(selected = selected, item = BottomNavItem.Stats)
                            is BottomNavItem.Profile -> BottomNavIcon(selected = selected, item = BottomNavItem.Profile)
                        }
                    },
                    label = {
                        Text(
                            text = screen.title,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Medium
                        )
                    },
                    alwaysShowLabel = true,
                    selectedContentColor = colorResource(id = R.color.textColor),
                )
            }
        }
    }

    /**
     * Composes the same screen as onCreate without the scaffold and bottom bar, and relies on
     * navController already being set.
     */
    @Composable
    fun BottomNavigationPreview() {
        MainScreenView(startDestination)
    }



    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun MainScreenView(startDestination: String) {
        // DefaultActivitySurface wraps the graph; the bottom bar is supplied separately by the
        // Scaffold in onCreate.
        DefaultActivitySurface{
            NavigationGraph(startDestination)
        }
    }


    /**
     * Tab routes use unanimatedComposable, so switching tabs has no transition. Settings, ball and
     * announcement routes use defaultAnimationComposable. After the host is set up, this consumes
     * any pending deep-link route.
     */
    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun NavigationGraph(startDestination: String) {

        AnimatedNavHost(
            navController = navController,
            startDestination = startDestination
        ) {
            unanimatedComposable(BottomNavItem.Home.screen_route) {
                HomeDestination(this@MainActivity)
            }
            unanimatedComposable(BottomNavItem.Leaders.screen_route) {
                LeaderboardDestination(this@MainActivity)
            }
            unanimatedComposable(BottomNavItem.Courts.screen_route) {
                SitesDestination(this@MainActivity)

            }
            unanimatedComposable(BottomNavItem.Stats.screen_route) {
                StatsDestination(this@MainActivity)
            }
            unanimatedComposable(BottomNavItem.Profile.screen_route) {
                ProfileDestination(this@MainActivity)

            }

            defaultAnimationComposable("SETTINGS") {
                SettingsScreen()
            }

            defaultAnimationComposable("BALL_SETTINGS") {
                MyBallsScreen()
            }
            // The ballId path segment is declared as a string argument. For example, the route
            // "BALL_INFO/abc" gives BallInfoScreen the id "abc".
            defaultAnimationComposable(
                "BALL_INFO/{ballId}"
                ,
                listOf(navArgument("ballId") { type = NavType.StringType })
            ){
                BallInfoScreen(it.arguments!!.getString("ballId")!!)
            }

            defaultAnimationComposable(
                "BALL_NAME/{ballId}"
                ,
                listOf(navArgument("ballId") { type = NavType.StringType })
            ){
                ChangeBallNameScreen(it.arguments!!.getString("ballId")!!)
            }

            defaultAnimationComposable(
                "PLAY_ANNOUNCEMENT_VIDEO/{announcementId}"
                ,
                listOf(navArgument("announcementId") { type = NavType.StringType })

            ){
                AnnouncementVideoScreen(it.arguments!!.getString("announcementId")!!)
            }

        }
        // This runs during composition, each time NavigationGraph composes. Clearing the field
        // right after navigating makes a stored route take effect only once. It uses the same
        // popUpTo, single-top and restore options as a tab click, so a deep link behaves like
        // tapping that tab.
        if (navigateToDestination.isNotBlank()) {
            navController.navigate(navigateToDestination) {
                navController.graph.startDestinationRoute?.let { route ->
                    popUpTo(route) {
                        saveState = true
                    }
                }
                launchSingleTop = true
                restoreState = true
            }
            navigateToDestination = ""
        }
    }

    /**
     * Maps the intent action to a tab route and posts any extra flag for the target screen. A null
     * intent, a null action or an unknown action changes nothing. By default it only stores the
     * route for NavigationGraph. When resetBottomBar is true, it also navigates right away, which
     * needs navController to be set.
     */
    fun handleDeepLink(
        newIntent: Intent?,
        resetBottomBar: Boolean = false
    ) {
        newIntent?.action?.let { action -> when (action) {
            LEADERS_LOCAL -> {
                navigateToDestination = BottomNavItem.Leaders.screen_route
                // postValue hands the value to the main thread asynchronously, so observers see it
                // after this method returns.
                leaderboardViewModel.showLocalLeaders.postValue(true)

            }
            LEADERS_COMPETITION -> {
                navigateToDestination = BottomNavItem.Leaders.screen_route
                leaderboardViewModel.loadCompetition.postValue(true)
            }
            WEEKLY_CHALLENGE -> {
                navigateToDestination = BottomNavItem.Home.screen_route
                homeViewModel.openWeeklyChallengeView.postValue(true)

            }
            FRIEND_INVITE ->{
                navigateToDestination = BottomNavItem.Profile.screen_route
                // A missing "userId" extra is passed on as an empty string.
                profileViewModel.openFriends.postValue( Pair(true ,newIntent.getStringExtra("userId") ?: "") )
            }
            SINGLE_SESSION -> {
                navigateToDestination = BottomNavItem.Home.screen_route
                homeViewModel.startSession.postValue(true)
            }
            HOME_ACTION -> {
                navigateToDestination = BottomNavItem.Home.screen_route
            }
            LEADERBOARD_ACTION -> {
                navigateToDestination = BottomNavItem.Leaders.screen_route
            }
            COURTS_ACTION -> {
                navigateToDestination = BottomNavItem.Courts.screen_route
            }
            PROFILE_ACTION -> {
                navigateToDestination = BottomNavItem.Profile.screen_route

            }
            STATS_ACTION -> {
                navigateToDestination = BottomNavItem.Stats.screen_route
            }

        }


            // This check sits inside the action block, so an intent without an action never
            // navigates here.
            if (resetBottomBar){

                if (navigateToDestination.isNotBlank()) {
                    navController.navigate(navigateToDestination) {
                        navController.graph.startDestinationRoute?.let { route ->
                            popUpTo(route) {
                                saveState = true
                            }
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }

    }


    /**
     * Handles only READ_REQUEST_CODE results that returned RESULT_OK. The chosen document Uri is
     * stored on the Application for other code to read, and a cancelled or empty result leaves
     * fileUri unchanged.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        resultData: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, resultData)

        val readRequestCode = (application as Application).READ_REQUEST_CODE
        if (requestCode == readRequestCode && resultCode == Activity.RESULT_OK) {
            val uri = resultData?.data
            if (uri != null) {
                "Uri: $uri"
                (application as Application).fileUri = uri
            }
        }
    }


    /**
     * Order matters here. setContent only installs the content, and the first composition happens
     * after onCreate returns, once the view is attached. So the deep-link route stored further
     * down is still seen by NavigationGraph on that first composition.
     */
    @OptIn(ExperimentalAnimationApi::class)
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any UI is set up. A running or finished shoot session therefore opens its
        // activity on top of this one straight away.
        checkCurrentSession()

        // Starts the sites load off the main thread; onCreate does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            sitesViewModel.load()
        }
        // Lets content draw behind the system bars; the transparent bar colour and
        // navigationBarsPadding on the bottom bar depend on this.
        WindowCompat.setDecorFitsSystemWindows(this.window,false)
        setContent {
            val systemUiController = rememberSystemUiController()
            val darkTheme = isSystemInDarkTheme()
            SideEffect {
                // SideEffect runs after every successful composition. It keeps the bars
                // transparent, with dark icons on a light theme and light icons on a dark one.
                systemUiController.setSystemBarsColor(color = Color.Transparent, darkIcons = !darkTheme)
            }
            // Starts as false until the view model posts a value.
            val showOnBoarding by onBoardingViewModel.showOnBoarding.observeAsState(false)
            if (showOnBoarding) {
                // The preference is set before starting the flow, so later recompositions, and
                // later launches, do not start onboarding again.
                if (!AppPreferences.isOnBoardingFlowShown) {
                    AppPreferences.isOnBoardingFlowShown = true
                    onBoardingFlow(OnBoardingFlow.currentOnboardingStep)
                }
            }
            // BottomBar and NavigationGraph both read this field, and Scaffold composes the bottom bar
            // first. rememberAnimatedNavController returns the same instance across recompositions.
            navController = rememberAnimatedNavController()
            MaterialTheme {
                Scaffold(bottomBar = { BottomBar() }) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
                        MainScreenView(startDestination)
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            onBoardingStepReceiver,
            IntentFilter("OnBoardingFlow")
        )


        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // An empty or blank config value becomes null, so no parsing is attempted.
        val onBoardingFlowConfig = remoteConfig.getString("onboarding_flow").ifBlank {
            null
        }
        var onboardingFlow: ArrayList<String>? = null
        if (onBoardingFlowConfig != null) {
            val myType = object : TypeToken<ArrayList<String?>?>() {}.type
            // Gson parses a JSON string array; for example, ["profile","goals"] gives a
            // two-element list. A JSON null yields null, which is handled below, while malformed
            // JSON throws JsonSyntaxException.
            onboardingFlow = Gson().fromJson(onBoardingFlowConfig, myType)
        }
        if (onboardingFlow == null) {
            onboardingFlow = arrayListOf()
        }
        // The field and OnBoardingFlow.flow are given the same list instance.
        onBoardingFlow = onboardingFlow
        OnBoardingFlow.flow = onboardingFlow


        // The base class gets the first chance at the launch intent; handleDeepLink runs only when
        // handleIntent returns false.
        if (!handleIntent(
                intent
            )
        ) {
            handleDeepLink(intent)
        }

        // When the launcher flags an existing login, a dialog offers to log out. Its positive
        // button removes every attached fragment and then signs out, which fires the auth listener
        // below.
        if (intent.getBooleanExtra("alreadyLoggedInDialog", false)) {
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setTitle(R.string.already_logged_in)
                    .setMessage(R.string.already_logged_in_message)
                    .setPositiveButton(getString(R.string.profile_logout).uppercase(Locale.getDefault())) { _, _ ->
                        supportFragmentManager.fragments.forEach { fragment ->
                            supportFragmentManager.beginTransaction().remove(fragment).commit()
                        }
                        FirebaseAuth.getInstance().signOut()
                    }
                    .setNegativeButton(R.string.profile_ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }

        auth = FirebaseAuth.getInstance()

        // Signed out: go back to the login screen and clear the task.
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser == null) {
                val loginIntent = Intent(this, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK starts login as a fresh task. finishAffinity then
                // closes this activity and the ones beneath it in the same task.
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(loginIntent)
                finishAffinity()
            }
        }
        auth.addAuthStateListener(authStateListener!!)

    }

    /**
     * Undoes both registrations made in onCreate, so the receiver and auth listener do not outlive
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBoardingStepReceiver)
        authStateListener?.let { auth.removeAuthStateListener(it) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For the equipment request, only the first result is checked. A grant starts the ball
        // search and refreshes friends discovery on the lifecycle scope.
        if (requestCode == AndroidBallManager.PERMISSION_REQUEST_CODE) {
            ("Received request permission result: " + grantResults.size)

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: start looking for equipment.
                AndroidBallManager_.getInstance_(applicationContext).startLookingForEquipment()

                val context: Context = applicationContext
                val friendsModule: FriendsModule =
                    FriendsModule.getInstance(context)
                lifecycleScope.launch{
                    // Scanning and advertising restart now that Bluetooth is allowed.
                    refreshFriendsPermissions(friendsModule)
                }

            }
            // Returns early so the equipment request code is never also checked against the
            // storage or location codes.
            return
        } else if (requestCode == StorageModuleBase.requestCode) {
            if (grantResults.isNotEmpty()) {
                grantResults[0]
            }
        } else if (requestCode == AndroidLocationService.LOCATION_PERMISSIONS_REQUEST_CODE) {
            // The grant is looked up by position, because grantResults lines up index by index
            // with permissions. When fine location was not part of the request, nothing happens.
            val index: Int = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
            if (index == -1) {
                return
            }

            val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
            // Location updates start only when fine location was granted; a denial leaves them
            // off.
            if (granted) {
                AndroidLocationService_.getInstance_(this)
                    .startLocationUpdates()
            }
        }
    }

}
