/*
 * A base fragment that shows the bottom navigation, hides the soft keyboard, and sets up the
 * hosting activity's toolbar and status bar from the two constructor colors. Passing Int.MIN_VALUE
 * for either color turns that part off.
 */
package com.miletor.basketball

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

open class BaseFragment(val statusBarColor: Int = 0, val actionBarColor: Int = -1) : Fragment() {

   /**
    * Flag 0 hides the keyboard with no extra conditions. Nothing happens when the fragment has no
    * activity.
    */
   fun hideKeyboard(view: View) {
      (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE)
         ?.let { it as InputMethodManager })?.let {
         it.hideSoftInputFromWindow(view.windowToken, 0)
      }
   }

   open fun showNavigation() {
      activity?.findViewById<BottomNavigationView>(R.id.navigation)?.let {
         it.visibility = View.VISIBLE
      }
   }

   /**
    * Returns while the fragment has no context; otherwise it casts the context to
    * AppCompatActivity, which throws for other activity types. Each call clears the toolbar's
    * title and subtitle and hides its filter view.
    */
   open fun updateToolbar() {
      if (context == null) {
         return
      }
      (context as AppCompatActivity).let { context ->
         val toolbar = context.findViewById<Toolbar?>(R.id.my_toolbar)
         context.setSupportActionBar(toolbar)
         // Only Int.MIN_VALUE hides the action bar. Any other value, including the default -1,
         // becomes the toolbar's background color.
         if (actionBarColor != Int.MIN_VALUE) {
            val supportActionBar = context.supportActionBar
            supportActionBar?.show()
            toolbar?.let {
               it.elevation = 2f
               it.background = ColorDrawable(actionBarColor)
               it.subtitle = null
               it.setTitleTextColor(resources.getColor(R.color.darkBlue))
               it.setSubtitleTextColor(resources.getColor(R.color.darkGray))
               it.title = null
               (it.findViewById<View>(R.id.filter))?.let {
                  it.visibility = View.GONE
               }
            }
         } else {
            context.supportActionBar?.hide()
         }
         if (statusBarColor != Int.MIN_VALUE) {
            context.window.statusBarColor = statusBarColor
         }
      }
   }

}
