/*
 * Shows a Lottie shooting animation and hides the toolbar title while the animation is on screen.
 * firstTime records in the "lottie_anim" preferences whether the animation has been seen. Turning
 * the device to landscape marks it as seen and pops the back stack. onViewCreated finds the
 * toolbar, onStart hides its title, and onDetach shows the title again.
 */
package com.miletor.basketball

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

class ShootAnimationFragment : BaseFragment(0, 0) {

    private var actionBar: Toolbar? = null

    /**
     * Read again on every access, so it needs an attached activity.
     */
    val sharedPreferences: SharedPreferences
        get() = requireActivity().getSharedPreferences("lottie_anim", Context.MODE_PRIVATE)

    /**
     * Reads true until false has been stored. Writes use apply, which saves asynchronously.
     */
    var firstTime: Boolean
        get() {
            return sharedPreferences.getBoolean("firstTime", true)
        }
        set(value) {
            sharedPreferences.edit()
                .putBoolean("firstTime", value)
                .apply()
        }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Turning to landscape marks the animation as seen before calling popBackStack on the
        // activity's fragment manager.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            firstTime = false
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shoot_animation, container, false)
    }

    /**
     * Restores the title hidden in onStart. Nothing happens if onViewCreated did not find the
     * toolbar.
     */
    override fun onDetach() {
        super.onDetach()
        actionBar?.run {
            findViewById<EditText>(R.id.title)?.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        actionBar?.run {
            findViewById<EditText>(R.id.title)?.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        actionBar = activity?.findViewById(R.id.my_toolbar)
        val animView = view.findViewById<LottieAnimationView>(R.id.lottie_animation_view)
        // With REVERSE, each repeat plays backwards, so a repeating animation runs forward and
        // then back.
        animView.repeatMode = LottieDrawable.REVERSE
    }
}
