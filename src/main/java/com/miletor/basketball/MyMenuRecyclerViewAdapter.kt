/*
 * Shows a fixed list of profile menu entries. Each row's title comes from the string resource in
 * the item's id and its subtitle from the item's content, and the arrow is hidden only for the
 * logout entry. Tapping a row passes its item, stored as the view tag during binding, to the
 * profile fragment listener.
 */
package com.miletor.basketball

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.miletor.basketball.profile.MenuContent

/**
 * [RecyclerView.Adapter] that can display a [MenuContent.MenuItem] and makes a call to the
 * specified [ProfileFragment.OnListFragmentInteractionListener].
 */
class MyMenuRecyclerViewAdapter(
        private val mValues: List<MenuContent.MenuItem>,
        private val mListener: ProfileFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyMenuRecyclerViewAdapter.ViewHolder>() {

    /**
     * This is set in onCreateViewHolder. onBindViewHolder dereferences it with !!, which
     * RecyclerView's create-before-bind order satisfies.
     */
    var context: Context? = null

    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as MenuContent.MenuItem
        // Notify the listener that an item has been selected.
        mListener?.onListFragmentInteraction(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_menu, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val item = mValues[i]
        // item.id holds a string resource id, resolved through the context.
        holder.mIdView.text = context!!.getText(item.id)
        holder.mContentView.text = item.content
        // Through the ?. call, a null id compares as not logout and keeps the arrow visible. The
        // else branch restores the arrow on recycled rows.
        if (item.id?.equals(R.string.profile_logout) == true) {
            holder.mArrow.visibility = View.GONE
        } else {
            holder.mArrow.visibility = View.VISIBLE
        }

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(R.id.title)
        val mContentView: TextView = mView.findViewById(R.id.subtitle)
        val mArrow: ImageView = mView.findViewById(R.id.arrow)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

}
