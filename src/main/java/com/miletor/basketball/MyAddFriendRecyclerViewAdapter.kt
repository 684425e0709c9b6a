/*
 * Lists players who can be added as shooters. They are kept in a SortedList ordered by name, whose
 * callback turns each insert or removal into RecyclerView notifications on this adapter. Callers
 * fill the list with add, take rows out by position with remove, and read them with at. Each bound
 * row shows an avatar, the player's name, a more-shots-needed hint when the player has no model,
 * and an add icon tinted by selection. Tapping a row hands its item to the fragment listener.
 */
package com.miletor.basketball

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.miletor.basketball.addfriend.AddFriendContent
import com.miletor.basketball.addfriend.AddFriendContent.FriendItem

import unnamed.loadProfileImage

/**
 * [RecyclerView.Adapter] that can display a [AddFriendContent.FriendItem]
 */
class MyAddFriendRecyclerViewAdapter(
        private val mListener: AddShooterFragment.OnListFragmentInteractionListener?,
        private val requestManager: GlideRequests,
        private val ctx: Context
) : RecyclerView.Adapter<MyAddFriendRecyclerViewAdapter.ViewHolder>() {

    val mValues: SortedList<FriendItem> = SortedList(FriendItem::class.java, object : SortedListAdapterCallback<FriendItem>(this@MyAddFriendRecyclerViewAdapter) {
        // Names are ordered by String.compareTo, which is case-sensitive, so "Zoe" sorts before
        // "adam". When names tie, SortedList keeps both entries unless areItemsTheSame finds them
        // equal, and then add replaces the entry.
        override fun compare(o1: FriendItem, o2: FriendItem): Int {
            return o1.name.compareTo(o2.name)
        }

        override fun areContentsTheSame(oldItem: FriendItem, newItem: FriendItem): Boolean {
            // When add replaces an existing entry, a matching id counts as unchanged, so the row
            // is not rebound.
            return oldItem.id == newItem.id
        }

        override fun areItemsTheSame(item1: FriendItem, item2: FriendItem): Boolean {
            return item1 == item2
        }
    })
    var context: Context? = null


    /**
     * One listener is shared by every row and reads the clicked item from the view tag set in
     * onBindViewHolder.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            // Notify the listener that an item has been selected.
            mListener?.onListFragmentInteraction(v.tag as FriendItem)
        }
    }

    fun add(item: FriendItem) {
        mValues.add(item)
    }

    fun remove(position: Int): FriendItem? {
        // A position outside 0 until size returns null; for example, position 3 in a three-item
        // list.
        if (position < 0 || position >= mValues.size()) {
            return null
        }
        val item = mValues[position]
        mValues.remove(item)
        return item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_add_friend, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val item = mValues[i]
        // The tint and placeholder avatar are reset before loadProfileImage, so a recycled row
        // starts from the default avatar rather than the previous player's.
        holder.mImage.setImageTintList(ColorStateList.valueOf(Color.WHITE))
        holder.mImage.setImageResource(R.drawable.ic_avatar)
        loadProfileImage(holder.mImage, item.id, requestManager)
        holder.mTitle.text = item.name
        if (item.model == null) {
            holder.mSubtitle.text = ctx.getString(R.string.add_player_friend_more_shots_needed)
        } else {
            // The empty string clears a hint that a recycled row may still show.
            holder.mSubtitle.text = ""
        }
        holder.mAdd.visibility = View.VISIBLE
        // Orange marks a selected player and gray an unselected one.
        holder.mAdd.imageTintList = if (item.selected) ColorStateList.valueOf(ctx.getColor(R.color.orange)) else ColorStateList.valueOf(ctx.getColor(R.color.gray))
        holder.mBodyView.text = ""

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size()

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mImage: ImageView = mView.findViewById(R.id.image)
        val mTitle: TextView = mView.findViewById(R.id.title)
        val mSubtitle: TextView = mView.findViewById(R.id.subtitle)
        val mBodyView: TextView = mView.findViewById(R.id.body)
        val mAdd: ImageView = mView.findViewById(R.id.add_shooter)

        override fun toString(): String {
            return super.toString() + " '" + mSubtitle.text + "'"
        }
    }

    /**
     * There is no bounds check here, unlike remove; SortedList.get throws
     * IndexOutOfBoundsException for a bad position.
     */
    fun at(position: Int): FriendItem {
        return mValues[position]
    }

}
