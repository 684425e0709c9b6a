/*
 * Shows the list of practices, one text row each, and passes taps on editable rows to the
 * listener. onCreateViewHolder inflates each row and stores the parent's context. onBindViewHolder
 * uses that context for resources, so a holder must be created before any row is bound. The tapped
 * practice is kept in the row's tag, which lets one shared click listener serve every row.
 */
package com.miletor.basketball

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miletor.basketball.practices.PracticeContent

/**
 * [RecyclerView.Adapter] that can display a [PracticeContent.PracticeItem] and makes a call to the
 * specified [PracticesFragment.OnListFragmentInteractionListener].
 */
class MyPracticeRecyclerViewAdapter(

    private val mValues: List<PracticeContent.PracticeItem>,
    private val mListener: PracticesFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyPracticeRecyclerViewAdapter.ViewHolder>() {

    /**
     * One instance serves every editable row because it reads the practice from the clicked view's
     * tag instead of capturing an item.
     */
    private val mOnClickListener: View.OnClickListener

    lateinit var context: Context

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as PracticeContent.PracticeItem

            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_practices, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        if (item.name != null) {

            // This looks for a string resource named session_ plus the practice name, so the name
            // warmup looks up session_warmup; getIdentifier returns 0 when there is no such
            // resource.
            val res: Int = context.resources.getIdentifier(
                    "session_" + item.name, "string", context.packageName
            )

            if (res != 0) { // Resource available
                holder.mContentView.text = context.getString(res)
                holder.mContentView.setBackgroundColor(Color.TRANSPARENT)
            } else {
                holder.mContentView.setTextColor(context.getColor(R.color.darkBlue))
                holder.mContentView.setBackgroundColor(Color.TRANSPARENT)
                holder.mContentView.text = item.name
            }

            // This runs after both branches, so a disabled practice is grey and any other is dark
            // blue, whichever label was chosen.
            holder.mContentView.setTextColor(
                if (item.isDisabled) context.getColor(R.color.gray)
                else context.getColor(R.color.darkBlue)
            )

        } else {
            // A practice with no name gets the add-new-practice label in white.
            holder.mContentView.text = context.getText(R.string.practices_add_new_practice)
            holder.mContentView.setTextColor(context.getColor(R.color.white))
        }

        if (item.isEditable) {
            with(holder.mView) {
                tag = item
                setOnClickListener(mOnClickListener)
            }
        } else {
            // Rows are recycled, so the tag and listener must be cleared here; otherwise a
            // non-editable row could keep the click handler of the item it showed before.
            with(holder.mView) {
                tag = null
                setOnClickListener(null)
                isClickable = false
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.name)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
