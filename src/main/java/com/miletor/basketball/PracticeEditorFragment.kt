/*
 * Lets the user edit one practice's steps and its name, then writes the practice back to the
 * signed-in user's Firestore document when the fragment detaches. The practice arrives as a
 * Serializable argument; its steps, plus one extra step, are copied into the shared
 * PracticeStepContent.ITEMS list that the adapter displays and that swipes edit. onPause snapshots
 * that list and onResume rebuilds it from the snapshot. onStart turns the activity's toolbar title
 * into an upper-case editor, onStop removes the watcher and filter it added, and onDetach restores
 * the toolbar and runs the save.
 */
package com.miletor.basketball

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.practiceeditor.PracticeStepContent
import com.miletor.basketball.practices.PracticeContent.PracticeItem
import com.miletor.basketball.ui.SwipeToDeleteCallback

import java.util.Locale

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */
class PracticeEditorFragment : BaseFragment() {

    /**
     * A value of 1 or less picks a vertical list in onCreateView; anything larger picks a grid
     * with that many columns.
     */
    private var columnCount = 1
    /**
     * Set in onAttach and passed to the adapter, so step interactions reach the host activity.
     */
    private var listener: OnListFragmentInteractionListener? = null
    lateinit var adapter: MyPracticeStepRecyclerViewAdapter
    /**
     * Set only from the arguments in onCreate, so the fragment must be built with newInstance or
     * any later access throws.
     */
    private lateinit var practice: PracticeItem
    /**
     * The toolbar's EditText, found in onStart; it belongs to the activity, which is why onStop
     * and onDetach undo every change made to it.
     */
    private var title: EditText? = null
    /**
     * The name as it was when the view was created; onDetach puts it back if the user leaves the
     * title empty.
     */
    private var practiceName: String = ""
    /**
     * Stays null until the first pause, which tells onResume whether to add the extra trailing
     * step.
     */
    private var shownSteps: List<PracticeStepContent.PracticeStep>? = null
    private var titleWatcher: TextWatcher? = null
    /**
     * Kept so onStop can remove exactly this filter instance by identity.
     */
    private var titleCapsFilter: InputFilter? = null



    companion object {

        val TAG = PracticeEditorFragment::class.java.simpleName // TAG for debugging

        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_PRACTICE = "practice"

        @JvmStatic
        fun newInstance(columnCount: Int, practice: PracticeItem) =
                PracticeEditorFragment().apply {
                    // PracticeItem is stored as Serializable, which the cast in onCreate relies
                    // on.
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                        putSerializable(ARG_PRACTICE, practice)
                    }
                }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing fast here means the adapter's listener is never missing for lack of an
        // interface.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            practice = it.getSerializable(ARG_PRACTICE) as PracticeItem
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_practicestep_list, container, false)

        // Set the adapter
        PracticeStepContent.ITEMS.clear()
        // The shared list is filled from the practice, then given one more step whose first
        // argument equals its index. With 4 saved steps, the extra step gets 4 and sits at
        // position 4.
        PracticeStepContent.ITEMS?.addAll(practice.steps ?: mutableListOf())
        PracticeStepContent.ITEMS?.add(PracticeStepContent.ITEMS.size, PracticeStepContent.PracticeStep(
                PracticeStepContent.ITEMS.size, null, -1L, null, null, null
        ))
        adapter = MyPracticeStepRecyclerViewAdapter(PracticeStepContent.ITEMS, listener)
        with(view.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            adapter = this@PracticeEditorFragment.adapter
        }

        //Add swipe to delete feature
        val swipeHandler = object : SwipeToDeleteCallback(view.findViewById<RecyclerView>(R.id.list).context) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The item is removed from the shared list before the adapter is told. That keeps
                // the list and the RecyclerView in step, since both see the same position.
                PracticeStepContent.ITEMS?.removeAt(viewHolder.adapterPosition)
                adapter.notifyItemRemoved(viewHolder.adapterPosition)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(view.findViewById<RecyclerView>(R.id.list))


        //Set variables for the practice
        if (practice.name != null) practiceName = practice.name!!
        return view
    }


    override fun onDetach() {
        super.onDetach()
        //Change toolbar back to normal
        val toolbar = activity?.findViewById<Toolbar>(R.id.my_toolbar)
        var title = toolbar?.findViewById<EditText>(R.id.title)
        val editIcon = toolbar?.findViewById<ImageView>(R.id.image_title_edit)
        // The title is set back to the list screen's wording, its hint is cleared, and TYPE_NULL
        // makes it stop taking typed input.
        title?.setText(resources.getString(R.string.practices_title))
        title?.setTextColor(resources.getColor(R.color.darkBlue)) //set textColor
        title?.hint = null
        editIcon?.visibility = View.GONE
        title?.inputType = InputType.TYPE_NULL

        // Dropped here so the activity is not held after detaching.
        listener = null





        //Save here


        if (practice.name == ""){
            // An empty name gets back the name from view creation and nothing is written. A null
            // name skips both branches, so it is not saved either.
            practice.name = practiceName
        } else if (practice.name != null){
            val userID = FirebaseAuth.getInstance().currentUser?.uid //Get the user id
            val docRef = FirebaseFirestore.getInstance().document("players/$userID")
            // The steps are copied now, because the database read finishes later and the shared
            // list may have changed by then.
            val savedSteps = PracticeStepContent.ITEMS.toList()
            docRef.get().addOnSuccessListener { document -> //Listen for data from database
                var practiceList = (document.get("practices") as List<Map<String, Any?>>).toMutableList() //Get the array of practices
                val stepList = mutableListOf<Any>() //List to store steps
                for (step in savedSteps) {
                    // Only steps marked done are saved; the extra trailing step and unfinished
                    // steps are left out.
                    if (step.isDone == true) {
                        stepList.add(mapOf("limit" to step.limit, "location" to step.location, "type" to step.type, "x" to step.x, "y" to step.y))
                    }
                }
                // practice.id is read as an index into the array. If it equals the array's size,
                // the practice is appended: with 3 stored practices, id 3 adds a fourth entry.
                // Otherwise it replaces the entry at that index, so id 1 overwrites the second
                // one.
                if (practiceList.size == practice.id){ //If the practice does not exist
                    val addPractice = mapOf<String, Any?>("name" to practice.name,"editable" to practice.isEditable, "disabled" to practice.isDisabled,"steps" to stepList)
                    practiceList.add(addPractice) //Add it to the list
                } else { //If it does exist
                    practiceList[practice.id] = mapOf<String, Any?>("name" to practice.name,"editable" to practice.isEditable, "disabled" to practice.isDisabled,"steps" to stepList) //Overwrite it with current array
                }
                document.reference.update("practices", practiceList) //Save the document
            }
        }
    }

    override fun updateToolbar() {
        super.updateToolbar()
        val toolbar = activity?.findViewById<Toolbar>(R.id.my_toolbar) as Toolbar


        //Change color of the toolbar and status bar
        val color = resources.getColor(R.color.background, null)
        // The toolbar and the status bar both get the same background color, so they look like one
        // strip.
        toolbar.setBackground(ColorDrawable(color))
        val window = activity?.window
        window?.setStatusBarColor(resources.getColor(R.color.background, null))

    }

    override fun onPause() {
        super.onPause()
        // The snapshot includes the extra trailing step, so onResume does not add a second one.
        shownSteps = PracticeStepContent.ITEMS.toList()
    }

    override fun onResume() {
        super.onResume()

        //Add steps to the list
        PracticeStepContent.ITEMS.clear()
        // Rebuilds the list, clearing first so steps are not added twice on each resume. After a
        // pause the steps shown then are restored; otherwise it is built as in onCreateView.
        PracticeStepContent.ITEMS?.addAll(shownSteps ?: practice.steps ?: mutableListOf())
        if (shownSteps == null) PracticeStepContent.ITEMS?.add(
            PracticeStepContent.ITEMS.size, PracticeStepContent.PracticeStep(
                PracticeStepContent.ITEMS.size, null, -1L, null, null, null
            )
        )
        // A full refresh is used because the whole list has just been replaced.
        adapter.notifyDataSetChanged()


        //Set the title to be capital
        title?.setText(practice.name?.uppercase(Locale.getDefault()))

    }


    override fun onStart() {
        super.onStart()

        //Set up toolbar
        val toolbar = activity?.findViewById<Toolbar>(R.id.my_toolbar)
        title = toolbar?.findViewById(R.id.title)
        title?.visibility = View.VISIBLE
        // The upper-case filter is appended to whatever filters the title already has, not put in
        // their place.
        var filter = title?.filters
        var mutableFilter = filter?.toMutableList()
        val capsFilter = InputFilter.AllCaps()
        titleCapsFilter = capsFilter
        mutableFilter?.add(capsFilter)
        title?.setFilters(mutableFilter?.toTypedArray())
        val editIcon = toolbar?.findViewById<ImageView>(R.id.image_title_edit)

        //Update the hint while typing and don't let the title be underlined
        val watcher = object : TextWatcher{
            override fun afterTextChanged(et: Editable){
                //get spans
                val underlineSpans = et.getSpans(0, et.length, UnderlineSpan::class.java)

                //remove spans
                for(underlineSpan in underlineSpans){
                    et.removeSpan(underlineSpan)
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int){
                // The hint is shown only while the title is empty; as soon as there is text, the
                // hint is blanked.
                if (s.isEmpty()){
                    title?.setHint(R.string.practice_editor_hint)
                } else {
                    title?.setHint("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int){

            }
        }
        titleWatcher = watcher
        title?.addTextChangedListener(watcher)

        //Set title views to visible
        editIcon?.visibility = View.VISIBLE
        // The hint is set up front for unnamed practices, because the watcher only runs once the
        // text changes.
        if (practice.name.isNullOrEmpty()) {
            title?.hint = context?.getString(R.string.practice_editor_hint)
        }
        title?.visibility = View.VISIBLE


        //Set title color and make it editable
        title?.setTextColor(resources.getColor(R.color.darkBlue)) //set textColor
        title?.inputType = InputType.TYPE_CLASS_TEXT
        title?.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus){
                // The name is only copied into the practice when focus leaves the title, and it is
                // stored in upper case.
                practice.name = title?.text.toString().uppercase(Locale.getDefault())
            }
        }
        // Clearing focus sets off the focus listener above, which saves the name; returning true
        // consumes the action.
        title?.setOnEditorActionListener{ textView, i, keyEvent ->
            title?.clearFocus()
            view?.let { hideKeyboard(it) }
            true
        }


    }

    override fun onStop() {
        super.onStop()
        // Undoes what onStart added, so watchers and caps filters do not pile up across stop and
        // start cycles.
        titleWatcher?.let { title?.removeTextChangedListener(it) }
        // The comparison is by identity, so only the filter instance this fragment added is
        // removed.
        title?.let { t -> t.filters = t.filters.filter { it !== titleCapsFilter }.toTypedArray() }
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Called by the adapter with the step the user interacted with.
         */
        fun onListFragmentInteraction(item: PracticeStepContent.PracticeStep)
    }


}
