/*
 * Abstract base activity that wires up the shared bottom navigation, optional side navigation and
 * toolbar for the screens that extend it, and finishes itself when the user is signed out. The
 * setup and show/hide helpers look views up with findViewById, so subclasses call them only after
 * their content view is set. Bottom navigation taps go through the item listener to selectItem,
 * which opens the matching screen through Navigation without a transition animation. The Firebase
 * auth listener is added in onCreate and removed in onDestroy, so each activity instance registers
 * exactly one listener and releases it.
 */
package com.miletor.basketball

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth

abstract class BaseNavbarActivity : AppCompatActivity()
{
    var backStackChangedListener: FragmentManager.OnBackStackChangedListener? =
            null

    /**
     * Kept so onDestroy can unregister the same listener instance that onCreate added.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    /**
     * implementation of listener to capture user press on bottom navigation
     */
    private val mOnNavigationItemSelectedListener =
            BottomNavigationView.OnNavigationItemSelectedListener { item ->
                when
                {
                    // Tapping the item that is already selected opens nothing, so the current
                    // screen is not started again.
                    selectedItem() != item.itemId       ->
                    {
                              selectItem(item.itemId)

                    }
                }

                // Returning true lets the bottom navigation view mark the tapped item as selected
                // in every case.
                true
            }

    /**
     * Centers the text view of the given toolbar that shows the given text.
     */
    fun centerToolbarTitle(toolbar: androidx.appcompat.widget.Toolbar, title: CharSequence)
    {
        // The argument is only an initial capacity; the list grows if several views match.
        val textViews: java.util.ArrayList<View> =
                java.util.ArrayList(1)
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the title, ignoring case; only
        // the first match is changed.
        toolbar.findViewsWithText(textViews, title, View.FIND_VIEWS_WITH_TEXT)
        if (!textViews.isEmpty())
        {
            val titleTextView =
                    textViews[0] as TextView
            titleTextView.gravity = Gravity.CENTER
            val layoutParams: androidx.appcompat.widget.Toolbar.LayoutParams =
                    titleTextView.layoutParams as androidx.appcompat.widget.Toolbar.LayoutParams
            // The 72 start margin is in raw pixels, not dp.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.CENTER
            layoutParams.marginStart = 72
            // The layout params were changed in place, so a new layout pass is needed before they
            // take effect.
            toolbar.requestLayout()
        }
    }

    fun hideNavigation()
    {
        // INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
        findViewById<BottomNavigationView>(R.id.navigation).visibility =
                View.INVISIBLE
    }

    fun hideToolbar()
    {
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.my_toolbar).visibility =
                View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Firebase also calls this listener right after it is registered, so an activity opened
        // while signed out closes at once.
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->

          // Finish the activity once the auth state returns null
          when (firebaseAuth.currentUser == null)
          {

            true  ->
            {
                finish()
            }
            false -> {}
          }
        }
        authStateListener = listener
        FirebaseAuth.getInstance().addAuthStateListener(listener)
  }

    override fun onDestroy()
    {
        // Runs before super.onDestroy so the auth instance no longer refers to this activity once
        // it is destroyed.
        authStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        authStateListener = null
        super.onDestroy()
    }

    /**
     * Opens the screen that belongs to the given bottom navigation item id.
     */
    fun selectItem(id: Int)
    {
        when
        {
            // An id that matches none of these branches opens nothing, but the transition override
            // below still runs.
            id == R.id.navigation_shoot       -> Navigation.openShoot(this)
            id == R.id.navigation_leaderboard -> Navigation.openLeaderBoard(this)
            id == R.id.navigation_profile     -> Navigation.openProfile(this)
        }
        // Passing 0 for both animations makes switching between tabs appear instant.
        overridePendingTransition(0, 0)
    }

    /**
     * @return the id of the selected bottom navigation item, or 0 if there is no navigation view
     */
    fun selectedItem(): Int
    {
        var selectedItemId = 0
        if (findViewById<BottomNavigationView>(R.id.navigation) != null)
        {
            selectedItemId = findViewById<BottomNavigationView>(R.id.navigation).selectedItemId
        }
        return selectedItemId
    }

    fun setupNavigation()
    {
        // The layout must contain R.id.navigation, because the non-null type makes this call fail
        // if the view is missing.
        val navView: BottomNavigationView =
                findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // A null tint list draws the item icons in their own colors instead of tinting them by
        // selection state.
        navView.itemIconTintList = null

    }

    fun setupSideNavigation()
    {
        val navView: NavigationView? =
                findViewById(R.id.nav_view)
        // The side navigation view is optional, so a layout without R.id.nav_view is skipped.
        navView?.itemIconTintList = null

    }

    fun setupToolbar()
    {
        val myToolbar: Toolbar? = findViewById(R.id.my_toolbar)
        myToolbar?.let()
        {
            it.visibility = View.VISIBLE
            it.setTitleTextAppearance(this, R.style.ActionBarTitleText)
            it.setSubtitleTextAppearance(this, R.style.ActionBarSubTitleText)
            // Null texts are replaced with empty strings so the copy into the custom title views
            // and the centering search below always get a string.
            if (it.title == null) it.title = ""
            if (it.subtitle == null) it.subtitle = ""
            /**
             * When the layout has its own title and subtitle views, the toolbar's texts are moved into them;
             * otherwise the toolbar's own texts are centered.
             */
            val toolBarTitle: TextView? =
                    it.findViewById(R.id.title)
            val toolBarSubTitle: TextView? =
                    it.findViewById(R.id.subtitle)

            if (toolBarTitle != null)
            {
                toolBarTitle.text = it.title
                it.title = ""
            } else
            {
                centerToolbarTitle(it, it.title)
            }
            if (toolBarSubTitle != null)
            {
                toolBarSubTitle.text = it.subtitle
                it.subtitle = ""
            } else
            {
                centerToolbarTitle(it, it.subtitle)
            }

            // Called last, after the texts were moved or centered, so the action bar uses the
            // toolbar in its final state.
            setSupportActionBar(it)
        }
    }

    fun showNavigation()
    {
        findViewById<BottomNavigationView>(R.id.navigation).visibility =
                View.VISIBLE
    }
}
