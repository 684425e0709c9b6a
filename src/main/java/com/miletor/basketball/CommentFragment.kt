/*
 * Shows the comments of one session in a RecyclerView and keeps them in sync with Firestore
 * through a snapshot listener that is registered in onCreate and removed in onDetach. Each
 * snapshot clears the shared ITEMS list, refills it with the session's comments sorted by date,
 * and adds one trailing entry for writing a new comment. It then refreshes the adapter and scrolls
 * to the end. onCreateView builds the adapter over that same ITEMS list and adds swipe-to-delete,
 * which removes a row locally first and puts it back if the Firestore transaction fails.
 */
package com.miletor.basketball

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.miletor.basketball.comment.CommentContent.CommentItem
import com.miletor.basketball.comment.CommentContent.ITEMS
import com.miletor.basketball.comment.CommentContent.addItem
import com.miletor.basketball.ui.SwipeToDeleteCallback
import unnamed.formatSessionDate
import unnamed.shakeView
import java.util.Date
import kotlin.math.roundToLong

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [CommentFragment.OnListFragmentInteractionListener] interface.
 */
class CommentFragment : BaseFragment() {

  private var columnCount = 1
  private var listener: OnListFragmentInteractionListener? = null
  private lateinit var sessionDate : Date
  private var sessionDuration : Int = 0

  /**
   * Handle for the comments listener, kept so onDetach can stop updates once the fragment leaves
   * its host.
   */
  private var registration: ListenerRegistration? = null

  lateinit var sessionType : String

  private lateinit var requestManager: GlideRequests

  internal lateinit var sessionId : String
  internal lateinit var owner : String
  private lateinit var commentList : RecyclerView


  /**
   * Fails fast with a RuntimeException when the host does not implement
   * OnListFragmentInteractionListener, so the adapter always gets a non-null listener at creation.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is OnListFragmentInteractionListener) {
      listener = context
    } else {
      throw RuntimeException("$context must implement OnListFragmentInteractionListener")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Glide is bound to the application context rather than the activity.
    requestManager = GlideApp.with(requireActivity().applicationContext)
    arguments?.let {
      columnCount = it.getInt(ARG_COLUMN_COUNT)
      sessionId = it.getString(ARG_SESSION_ID, "")
      owner = it.getString(ARG_PLAYER_ID, "")
      // If newInstance got no date, getLong returns 0 and the session date becomes the epoch.
      sessionDate = Date(it.getLong("session-date"))
      sessionType = it.getString("session-module", "")
      sessionDuration = it.getInt("session-duration", 0)
    }

    val commentsCollection = FirebaseFirestore.getInstance().collection("comments")
    // The query matches comments whose sessionKey equals this session, so adding, editing or
    // deleting any of them fires this callback again.
    registration = commentsCollection
      .whereEqualTo("sessionKey", sessionId)
      .addSnapshotListener { snapshots, firebaseFirestoreException ->

        firebaseFirestoreException?.let { return@addSnapshotListener }

        ITEMS.clear()

        // Sorts by the numeric date field, oldest first, so a comment dated 1000 comes before one
        // dated 2000; the same number, rounded, becomes the item's Date.
        snapshots?.documents?.sortedBy { document ->
          (document.get("date") as Number).toDouble()
        }?.forEach { d ->
          val item = CommentItem(
            id = d.reference.id,
            type = CommentItem.COMMENT_TYPE,
            author = d.get("author") as String,
            date = Date((d.get("date") as Number).toDouble().roundToLong()),
            content = d.get("comment") as String
          )
          addItem(item)
        }

        // One item of NEW_COMMENT_TYPE is always appended after the sorted comments, so the list holds
        // at least one entry even with no comments.
        val dummy = CommentItem(
          id = "dummy",
          type = CommentItem.NEW_COMMENT_TYPE,
          author = "dummy",
          date = Date(),
          content = ""
        )

        addItem(dummy)

        commentList.adapter?.notifyDataSetChanged()
        // Scrolls to the last index, which is the new-comment entry; with no comments only that
        // entry exists and the target is 0.
        commentList.smoothScrollToPosition((commentList.adapter?.itemCount ?: 1) - 1)
      }

  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_comment_list, container, false)
    updateToolbar()

    // Set the adapter
    if (view is RecyclerView) {
      // commentList is assigned only when the inflated root is a RecyclerView, and the snapshot
      // callback relies on it for refresh and scrolling.
      with(view) {
        commentList = this
        layoutManager = when {
          // A column count of 1 or less gives a single vertical list; anything larger gives a grid
          // with that many columns.
          columnCount <= 1 -> LinearLayoutManager(context)
          else -> GridLayoutManager(context, columnCount)
        }
        // The adapter holds the same ITEMS list that the snapshot callback rebuilds, so
        // notifyDataSetChanged there is enough to show new data.
        adapter =
          MyCommentRecyclerViewAdapter(
            owner, sessionId, ITEMS, listener, requestManager, requireContext()
          )

        val swipeHandler = object : SwipeToDeleteCallback(context) {
          override fun getSwipeDirs(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
          ): Int {
            val item = ITEMS[viewHolder.adapterPosition]
            // Returning 0 turns off swiping for that row, so only comments whose author equals the
            // signed-in user's uid can be swiped away.
            return if (item.author == FirebaseAuth.getInstance().currentUser!!.uid)
              super.getSwipeDirs(recyclerView, viewHolder) else 0

          }

          override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The position is saved before removal so a failed delete can reinsert the item at the
            // same index.
            val position = viewHolder.adapterPosition
            val item: CommentItem = ITEMS[viewHolder.adapterPosition]
            ITEMS.removeAt(viewHolder.adapterPosition)
            (this@with.adapter as MyCommentRecyclerViewAdapter).remove(viewHolder.adapterPosition)
            val db = FirebaseFirestore.getInstance()
            val sessionRef = db.collection("sessions").document(sessionId)
            val commentRef = db.collection("comments").document(item.id)
            // The session's playerData.<owner>.comments.<id> entry and the comment document are
            // deleted in one transaction, so either both go or neither does.
            db.runTransaction { transaction ->
              transaction.update(
                sessionRef,
                "playerData.${owner}.comments.${item.id}",
                FieldValue.delete()
              )
              transaction.delete(commentRef)
            }.addOnCompleteListener {
              // On failure the item is restored locally and the row shakes; on success the
              // snapshot listener rebuilds the list without it.
              if (!it.isSuccessful) {
                ITEMS.add(position, item)
                this@with.adapter?.notifyItemInserted(position)
                viewHolder.itemView.shakeView()
              }
            }
          }

        }
        val touchHelper = ItemTouchHelper(swipeHandler)
        touchHelper.attachToRecyclerView(this)
      }
    }
    return view
  }


  override fun onDetach() {
    super.onDetach()
    listener = null
    registration?.remove()
  }

  /**
   * Applies the toolbar title, subtitle and styling again each time the fragment resumes.
   */
  override fun onResume() {
    super.onResume()
    updateToolbar()
  }


  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  interface OnListFragmentInteractionListener {
    fun onListFragmentInteraction(item: CommentItem?)
  }

  override fun updateToolbar() {
    super.updateToolbar()

    val toolbar = requireActivity().findViewById<Toolbar>(R.id.my_toolbar)
    toolbar.visibility = View.VISIBLE
    val title = toolbar.findViewById<TextView>(R.id.title)
    val subtitle = toolbar.findViewById<TextView>(R.id.subtitle)

    // Looks up a string resource named session_<type>, for example session_shooting; getIdentifier
    // returns 0 when there is none.
    val sessionTypeStringId = resources.getIdentifier("session_$sessionType", "string", requireContext().packageName)

    // Uses the localized name if it exists and the raw type otherwise, both uppercased and
    // followed by a space.
    val text = if (sessionTypeStringId != 0)
      "${context?.resources?.getString(sessionTypeStringId)?.uppercase()} " else "${sessionType.uppercase()} "

    title.isAllCaps = false
    title.text = text

    if (context != null) {

      if (sessionDuration > 0) {
        // formatElapsedTime turns seconds into clock form, so 125 becomes 02:05 next to the
        // formatted date.
        val durationText = DateUtils.formatElapsedTime(sessionDuration.toLong())
        subtitle.text = "${sessionDate.formatSessionDate(requireContext())} | $durationText"
      } else {
        subtitle.text = "${sessionDate.formatSessionDate(requireContext())}"
      }
    }


    title.setTextColor(resources.getColor(R.color.darkBlue))
    title.visibility = View.VISIBLE

    toolbar.elevation = 0F
    toolbar.bringToFront()

    // Slide transitions from the right are set again on every toolbar update.
    enterTransition = Slide(Gravity.RIGHT)
    exitTransition = Slide(Gravity.RIGHT)


  }

  companion object {

    val TAG = CommentFragment::class.java.simpleName

    const val ARG_COLUMN_COUNT = "column-count"
    const val ARG_PLAYER_ID = "user-id"
    const val ARG_SESSION_ID = "session-id"

    /**
     * Date, type and duration go into the bundle only when they are non-null, and the Long
     * duration is narrowed to Int.
     */
    @JvmStatic
    fun newInstance(
      columnCount: Int,
      sessionId: String,
      userId: String,
      date: Long? = null,
      type: String? = null,
      duration: Long? = null
    ) =
      CommentFragment().apply {
        arguments = Bundle().apply {
          putInt(ARG_COLUMN_COUNT, columnCount)
          putString(ARG_SESSION_ID, sessionId)
          putString(ARG_PLAYER_ID, userId)
          date?.let { putLong("session-date", it) }
          type?.let { putString("session-module", it) }
          duration?.let { putInt("session-duration", it.toInt()) }
        }
      }
  }
}
