/*
 * Lets the user rate a session with five buttons that map, in order, to the scores 0 to 4. A press
 * disables all the buttons and writes the score under the current user's playerData entry in the
 * session document. It then passes the score to the host through the listener and pops the back
 * stack. The session id comes from the bundle that newInstance sets.
 */
package com.miletor.basketball

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [FeedbackFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class FeedbackFragment : Fragment() {

  private var listener: OnFragmentInteractionListener? = null
  private var sessionId: String? = null

  /**
   * Throws when the host activity does not implement OnFragmentInteractionListener.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is OnFragmentInteractionListener) {
      listener = context
    } else {
      throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }
  }

  fun onButtonPressed(uri: Uri) {
    listener?.onFragmentInteraction(uri)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // sessionId stays null when the fragment has no arguments.
    arguments?.let { sessionId = it.getString("feedback-session-id") }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val rootView = inflater.inflate(R.layout.fragment_feedback, container, false)
    val feedbackButtons = listOf(
      R.id.bad, R.id.disappointed, R.id.meh, R.id.good, R.id.excellent
    )
    val emotes = listOf("\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE00")

    feedbackButtons.forEach { btnId ->
      rootView.findViewById<Button>(btnId).setOnClickListener {
        // Each button's id picks the matching rating function.
        when (it.id) {
          R.id.bad -> bad()
          R.id.disappointed -> disappointed()
          R.id.meh -> meh()
          R.id.good -> good()
          R.id.excellent -> excellent()
          else -> Unit
        }
      }

    }

    return rootView
  }


  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  /**
   * Disabling the five buttons first keeps a second press from sending another rating while the
   * fragment is still shown.
   */
  fun updateFeedback(feedback: Int) {
    listOf(R.id.bad, R.id.disappointed, R.id.meh, R.id.good, R.id.excellent)
      .forEach { btnId ->
        view?.findViewById<Button>(btnId)?.let {
          it.isEnabled = false
        }
      }

    // The update is not awaited, so the listener call and the back-stack pop run right after the
    // write is issued.
    FirebaseFirestore
      .getInstance()
      .document("/sessions/$sessionId")
      .update("playerData.${FirebaseAuth.getInstance().currentUser!!.uid}.feedback", feedback)

    listener?.setFeedback(feedback)

    // popBackStack is called only while the fragment's state has not yet been saved.
    if (!isStateSaved) activity?.supportFragmentManager?.popBackStack()

  }

  /**
   * Scores go from 0 for bad up to 4 for excellent, matching the button order.
   */
  fun bad() = updateFeedback(0)

  fun disappointed() = updateFeedback(1)

  fun meh() = updateFeedback(2)

  fun good() = updateFeedback(3)

  fun excellent() = updateFeedback(4)


  interface OnFragmentInteractionListener {
    fun onFragmentInteraction(uri: Uri)
    fun setFeedback(feedback: Int)
  }

  companion object {

    val TAG = FeedbackFragment::class.java.simpleName

    @JvmStatic
    fun newInstance(sessionId: String) =
      FeedbackFragment()
        .apply {
          arguments = Bundle()
            .apply {
              putString("feedback-session-id", sessionId)
            }
        }
  }
}
