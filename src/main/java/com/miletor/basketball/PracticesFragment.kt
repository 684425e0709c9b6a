/*
 * Shows the signed-in player's practices as a list kept in sync with the Firestore document
 * players/<uid>. onResume registers a snapshot listener that rebuilds the shared
 * PracticeContent.ITEMS from the document's "practices" array, appends one placeholder row and
 * refreshes the adapter. The swipe buttons write back by rebuilding the whole "practices" array
 * from the last snapshot (practices) and updating the reference kept in ref, so the next snapshot
 * redraws the list. Rows are matched to array entries by position, which relies on ITEMS keeping
 * snapshot order with the placeholder last.
 */
package com.miletor.basketball

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.miletor.basketball.practiceeditor.PracticeStepContent
import com.miletor.basketball.practices.PracticeContent
import com.miletor.basketball.practices.PracticeContent.PracticeItem
import com.miletor.basketball.ui.SwipeHelper

class PracticesFragment : BaseFragment() {
    /**
     * A value of 1 or less selects a linear list, and anything larger selects a grid with that
     * many columns.
     */
    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    private lateinit var adapter: MyPracticeRecyclerViewAdapter

    /**
     * Both ref and practices are set only when a snapshot arrives, and the swipe callbacks read
     * them on the assumption that one already has.
     */
    private lateinit var ref: DocumentReference
    private lateinit var practices: List<Map<String, Any?>>
    private var practicesListener: ListenerRegistration? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_practices_list, container, false)
        updateToolbar()

        /// Set the adapter
        adapter = MyPracticeRecyclerViewAdapter(PracticeContent.ITEMS, listener)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        with(recyclerView) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            adapter = this@PracticesFragment.adapter
        }

        val swipe =
            object : SwipeHelper(requireContext(), recyclerView) {
                override fun instantiateUnderlayButton(
                    viewHolder: RecyclerView.ViewHolder,
                    underlayButtons: MutableList<UnderlayButton>
                ) {

                    // The last row is the placeholder appended in onResume and gets no buttons.
                    // Editable rows get toggle and delete, and all other rows get toggle only.
                    if (viewHolder.adapterPosition >= PracticeContent.ITEMS.size - 1) return
                    val editable = PracticeContent.ITEMS[viewHolder.adapterPosition].isEditable
                    val disabled = PracticeContent.ITEMS[viewHolder.adapterPosition].isDisabled
                    if (editable) {
                        underlayButtons.add(toggleButton(disabled, viewHolder.adapterPosition))
                        underlayButtons.add(deleteButton(viewHolder.adapterPosition))
                    } else {
                        underlayButtons.add(toggleButton(disabled, viewHolder.absoluteAdapterPosition))
                    }
                }
            }

        ItemTouchHelper(swipe).attachToRecyclerView(recyclerView)
        return view
    }

    /**
     * The position is captured when the buttons are built. The callback copies practices[position]
     * and removes the first entry equal to it by map content. It then writes the whole array back.
     */
    fun deleteButton(position: Int): SwipeHelper.UnderlayButton {
        return SwipeHelper.UnderlayButton(
            "Delete",
            0,
            Color.RED,
            fun(_: Int) {
                val practice = practices[position].toMutableMap()
                val newItems = practices.toMutableList()
                newItems.remove(practice)
                ref.update("practices", newItems)
    }
        )
    }

    /**
     * The label follows isDisabled at swipe time, but the callback flips the value ITEMS holds at
     * click time. For example, an entry at index 2 with disabled false is copied with disabled
     * true, put back at index 2, and the array is written.
     */
    fun toggleButton(isDisabled: Boolean, position: Int): SwipeHelper.UnderlayButton {
        return SwipeHelper.UnderlayButton(
            if (isDisabled) "Enable" else "Disable",
            0,
            resources.getColor(R.color.darkGray, null),
            fun(_: Int) {
                val practice = practices[position].toMutableMap()
                practice["disabled"] = !PracticeContent.ITEMS[position].isDisabled
                val newItems = practices.toMutableList()
                newItems[position] = practice
                ref.update("practices", newItems)
            }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Undoes the status bar color that updateToolbar sets.
        activity?.window?.statusBarColor = Color.TRANSPARENT
        listener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: PracticeContent.PracticeItem)
    }

    companion object {
        val TAG = PracticesFragment::class.java.simpleName

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            PracticesFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments columnCount stays 1. A bundle missing the key makes getInt return 0,
        // which still selects the linear list.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    /**
     * A new snapshot listener is registered on every resume. Snapshots that arrive with an error
     * are ignored, and the list keeps its last contents.
     */
    override fun onResume() {
        super.onResume()

        updateToolbar()
        val user = FirebaseAuth.getInstance().currentUser
        val uid: String?
        if (user != null) {
            uid = user.uid
            if (uid != null) {
                practicesListener = FirebaseFirestore.getInstance()
                    .document("players/$uid")
                    .addSnapshotListener { snapshot, e ->
                        if (e != null) {
                            return@addSnapshotListener
                        }
                        if (snapshot != null) {
                            ref = snapshot.reference
                            // Clearing first makes each snapshot replace the list. If "practices"
                            // is absent, only the placeholder remains.
                            PracticeContent.ITEMS.clear()
                            val practiceList = snapshot.get("practices") as List<Map<String, Any>>?
                            if (practiceList != null) {
                                practices = practiceList
                                // Ids are array indexes, the same positions the swipe callbacks
                                // use to index practices.
                                var practiceId: Int = 0
                                for (practice in practices) {
                                    val steps = mutableListOf<PracticeStepContent.PracticeStep>()
                                    val storedSteps = practice["steps"] as List<Map<String, Any>>?
                                    if (storedSteps != null) {
                                        // Step ids are positions within the practice. limit and
                                        // type are read as Long, the type Firestore uses for
                                        // integers, while location, x and y may be absent.
                                        var i: Int = 0
                                        for (step in storedSteps) {
                                            steps.add(
                                                PracticeStepContent.PracticeStep(
                                                    i++,
                                                    step["limit"] as Long,
                                                    step["location"] as Long?,
                                                    step["type"] as Long,
                                                    step["x"] as Double?,
                                                    step["y"] as Double?
                                                )
                                            )
                                        }
                                    }
                                    PracticeContent.ITEMS.add(
                                        PracticeItem(
                                            practiceId++,
                                            "${practice["name"]}",
                                            practice["disabled"] as Boolean? ?: false,
                                            practice["editable"] as Boolean? ?: true,
                                            steps
                                        )
                                    )
                                }
                            }
                            // The placeholder has a null name and id equal to the current size, so
                            // it is always last and gets no swipe buttons.
                            PracticeContent.ITEMS.add(
                                PracticeItem(
                                    PracticeContent.ITEMS.size,
                                    null,
                                    false,
                                    true,
                                    mutableListOf()
                                )
                            )
                            adapter.notifyDataSetChanged()
                        }
                    }
            }
        }
    }

    override fun updateToolbar() {

        super.updateToolbar()
        // The host activity must contain my_toolbar, or the !! throws. The title is looked up
        // inside it and may be missing, hence the safe calls.
        val toolbar = activity?.findViewById<Toolbar>(R.id.my_toolbar)!!

        toolbar.background = ColorDrawable(resources.getColor(R.color.background, null))

        val title = toolbar
            .findViewById<EditText?>(R.id.title)
        title?.setText(resources.getString(R.string.practices_title))
        title?.visibility = View.VISIBLE
        title?.setTextColor(resources.getColor(R.color.darkBlue))

        activity?.window?.statusBarColor = resources.getColor(R.color.background, null)

    }

}
