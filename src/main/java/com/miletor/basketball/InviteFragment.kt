/*
 * Lets the user enter an email address and send it to a Firebase callable function, either as a
 * plain invite or, when a session id was supplied, as a session share that may also carry a player
 * id. newInstance stores the ids in the arguments, onCreate reads them back, and onCreateView
 * wires the email field so that a valid address enables the invite button and disables the two
 * login buttons. Submitting shows a progress bar and locks the button until the call finishes. On
 * success the fragment pops itself off the back stack; on failure the button comes back labelled
 * for retry.
 */
package com.miletor.basketball

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.transition.Slide
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.ConfigurationCompat
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

private const val ARG_SESSION_ID = "invite-session-id"
private const val ARG_PLAYER_ID = "invite-player-id"

/**
 * The host activity must implement OnFragmentInteractionListener, and updateToolbar also casts it
 * to BaseNavbarActivity.
 */
class InviteFragment : BaseFragment() {
    private var sessionId: String? = null
    private var playerId: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * String resource id for the toolbar title; onCreate restores it from saved state and
     * updateToolbar shows it.
     */
    var navTitle = R.string.invite_nav_title

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is OnFragmentInteractionListener -> {
                listener = context
            }
            else -> {
                // Attaching to a host that lacks the listener fails at once instead of failing
                // later when onButtonPressed is called.
                throw RuntimeException("$context must implement OnFragmentInteractionListener")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            sessionId = it.getString(ARG_SESSION_ID)
            playerId = it.getString(ARG_PLAYER_ID)
        }
        // This runs after the arguments are read, so a restored title replaces the default while
        // the ids always come from the arguments.
        savedInstanceState?.let {
            navTitle = it.getInt(NAV_TITLE)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_invite, container, false)
        val inviteButton = view.findViewById<Button>(R.id.invite_button)

        // scale the left padding to the button's laid-out width
        val facebookButton = view.findViewById<Button>(R.id.facebook_login_button)
        // Width is only known after layout, so the left padding is rescaled once here. For
        // example, paddingLeft 38 on a 758-pixel-wide button gives 38/379 ≈ 0.1003 and a padding
        // of 76. Top, right and bottom padding are set to 0.
        facebookButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val paddingRatio = facebookButton.paddingLeft / 379F
                val padding = Math.round(facebookButton.width * paddingRatio)
                facebookButton.setPadding(padding, 0, 0, 0)
                // Removing the listener keeps later layout passes from rescaling the
                // already-scaled padding again.
                facebookButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val googleButton = view.findViewById<Button>(R.id.google_login_button)
        googleButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val paddingRatio = googleButton.paddingLeft / 379F
                val padding = Math.round(googleButton.width * paddingRatio)
                googleButton.setPadding(padding, 0, 0, 0)
                googleButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        view.findViewById<EditText>(R.id.email).apply {
            // The field's existing filters are kept and AllCaps is appended, so the entered
            // address is uppercased.
            val filters = filters.toMutableList()
            filters.add(InputFilter.AllCaps())
            setFilters(filters.toTypedArray())
            // Index 2 of compoundDrawables is the right-hand drawable, and it must be a
            // TransitionDrawable or this cast throws.
            val emailIcon = view.findViewById<TextView>(R.id.email).compoundDrawables[2] as TransitionDrawable
            emailIcon.isCrossFadeEnabled = true
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
                        // The invite button's enabled state serves as the "address currently
                        // valid" flag, so the icon transition runs only when validity changes and
                        // not on every keystroke.
                        if (!inviteButton.isEnabled) {
                            emailIcon.startTransition(500)
                            inviteButton.isEnabled = true
                            facebookButton.isEnabled = false
                            googleButton.isEnabled = false
                        }
                    } else {
                        if (inviteButton.isEnabled) {
                            emailIcon.reverseTransition(500)
                            inviteButton.isEnabled = false
                            facebookButton.isEnabled = true
                            googleButton.isEnabled = true
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // Hides the keyboard when the field loses focus.
            setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    hideKeyboard(view)
                }
            }
        }

        inviteButton.setOnClickListener {
            submit(inviteButton)
        }

        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        if (subtitle != null) {
            // A null sessionId means a plain invite, and a non-null one selects the share wording.
            // The lookup is skipped if the layout has no such view.
            subtitle.text = if (sessionId == null) getString(R.string.invite_subtitle) else getString(R.string.invite_share_subtitle)
        }

        val title = view.findViewById<TextView>(R.id.title)
        if (title != null) {
            title.text = if (sessionId == null) getString(R.string.invite_title) else getString(R.string.invite_share_title)
        }

        view.findViewById<EditText>(R.id.email).setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            // Send is reported as handled even while the button is disabled, so an invalid address
            // is never submitted from the keyboard.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (inviteButton.isEnabled)
                    inviteButton.performClick()
                handled = true
            }
            handled
        }

        return view
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        updateToolbar()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    fun submit(sender: Button) {
        // Uses the first system locale's language, not the app's, and falls back to "en_US" if
        // there is none.
        val lang = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]?.language
                ?: "en_US"
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // Disabling the sender blocks repeat submissions until the call completes.
        sender.isEnabled = false

        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        val email = requireView().findViewById<EditText>(R.id.email).text.toString()

        val data = mutableMapOf(
                "email" to email,
                "lang" to lang
        )

        val functionName: String
        // A local copy lets the null check smart-cast. For example, sessionId "s1" with a null
        // playerId sends email, lang and sessionId to shareSession.
        val session = sessionId
        if (session != null) {
            data += "sessionId" to session
            playerId?.let { pId ->
                data += "playerId" to pId
            }
            functionName = "shareSession"
        } else {
            functionName = "sendInvite"
        }

        Log.d("InviteFragment", "sending invite to $email in $lang ")
        // On failure, the progress bar and button are reset with the retry label. On success, the
        // fragment pops itself only if state has not been saved, because FragmentManager rejects
        // back-stack changes after state is saved.
        FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(data).addOnCompleteListener { task ->
            if (!task.isSuccessful) {

                val e = task.exception
                if (e is FirebaseFunctionsException) {
                    Log.w("InviteFragment", "failed to send invite ${e.localizedMessage} ${e.code} ${e.details}")
                } else {
                    Log.w("InviteFragment", "failed to send invite ${e?.localizedMessage}")
                }
                progressBar.visibility = View.INVISIBLE
                sender.isEnabled = true
                sender.text = sender.resources.getText(R.string.invite_retry)

            } else {
                Log.d("InviteFragment", "invite sent successfully to $email in $lang")
                if (!isStateSaved) {
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }.addOnFailureListener {
            val ctx = context ?: return@addOnFailureListener
            AlertDialog.Builder(ctx)
                    .setTitle(R.string.invite_user_failed)
                    .setMessage(R.string.invite_user_failed_desc)
                    .setPositiveButton(R.string.invite_user_ok) { _, _ ->
                        progressBar.visibility = View.INVISIBLE
                        sender.isEnabled = true
                        sender.text = sender.resources.getText(R.string.invite_retry)
                    }.show()
        }
    }

    /**
     * Called from onResume, so the title, elevation and slide transitions are reapplied each time
     * the fragment becomes visible.
     */
    override fun updateToolbar() {
        super.updateToolbar()
        requireActivity().findViewById<Toolbar>(R.id.my_toolbar).apply {
            title = getString(navTitle)
            elevation = 2f
        }
        (activity as BaseNavbarActivity).setupToolbar()
        enterTransition = Slide(Gravity.RIGHT)
        exitTransition = Slide(Gravity.RIGHT)
    }

    /**
     * Only navTitle is persisted, because the ids survive in the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(NAV_TITLE, navTitle)
    }

    companion object {
        val NAV_TITLE = "nav-title"

        /**
         * Either id may be null, and a null sessionId makes submit call sendInvite.
         */
        @JvmStatic
        fun newInstance(sessionId: String?, playerId: String?) =
                InviteFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_SESSION_ID, sessionId)
                        putString(ARG_PLAYER_ID, playerId)
                    }
                }

        val TAG: String = InviteFragment::class.java.simpleName
    }
}
