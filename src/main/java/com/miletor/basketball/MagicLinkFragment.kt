/*
 * Fragment shown after a sign-in link is sent, telling the user to open that link on this phone.
 * onCreateView inflates the layout, reads the stored address from shared preferences and adds a
 * ComposeView that draws the screen into it. The host activity must implement the listener
 * interface or onAttach throws. The back arrow pops the back stack of the fragment manager holding
 * this fragment. newInstance packs two strings into the arguments that onCreate reads back.
 */
package com.miletor.basketball

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.miletor.basketball.redesign.base.BackToolbar

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shown after a sign-in link was sent: it tells the user to open the link on this phone.
 * LoginActivity stores the address under "app.magicLinkEmail" before adding this fragment and
 * pops it once the link has signed the user in.
 */
class MagicLinkFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach and cleared in onDetach, so it refers to the host only while the fragment is
     * attached.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Must be implemented by the host activity, as for LoginFragment and WelcomeFragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment was created without newInstance; both params then
        // stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the cast requires the layout's root to be a ViewGroup, since the
        // ComposeView is added to it.
        val view = inflater.inflate(R.layout.fragment_magic_link, container, false) as ViewGroup
        // The address is read when the view is made; showMagicLink wrote it just before.
        val email = requireContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
            .getString("app.magicLinkEmail", null)
        view.addView(ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle, the fragment's view
            // lifecycle, is destroyed, so it follows the view rather than the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme {
                    MagicLinkScreen(email)
                }
            }
        })
        return view
    }

    @Composable
    fun MagicLinkScreen(email: String?) {
        // The screen is opaque so the login form beneath it in the container does not show.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.loginBackgroundColor))
        ) {
            // Pops the most recent entry of the back stack of the manager that holds this
            // fragment.
            BackToolbar(title = stringResource(R.string.login_with_email)) {
                parentFragmentManager.popBackStack()
            }
            Column(modifier = Modifier.padding(horizontal = 15.dp)) {
                Text(
                    text = stringResource(R.string.magic_link_description),
                    color = colorResource(R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
                Spacer(Modifier.height(15.dp))
                // With no stored address, only the description is shown.
                email?.let {
                    Text(
                        text = it,
                        color = colorResource(R.color.textColor),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                    )
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Thrown at attach time, so a host lacking the interface fails as soon as the fragment
            // is added.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MagicLinkFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
