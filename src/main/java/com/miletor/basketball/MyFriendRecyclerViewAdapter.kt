/*
 * Shows a mixed friends list in which each FriendItem carries a type: an invite action row,
 * friends with stats, nearby players, invitations, and pending invites. Items live in a SortedList
 * grouped by type ordinal and then ordered by date, and the callback turns each add or remove into
 * RecyclerView notifications. onBindViewHolder first restores the row's default look and then
 * fills the row according to its type. Binding relies on context, which onCreateViewHolder sets
 * before any bind. Tapping a row passes its tagged item to Listener.
 */
package com.miletor.basketball

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.miletor.basketball.friends.FriendContent

import kotlin.math.roundToInt

import unnamed.loadProfileImage

/**
 * [RecyclerView.Adapter] that can display a [FriendContent.FriendItem]
 */
class MyFriendRecyclerViewAdapter(
    private val mListener: Listener?,
    private val requestManager: GlideRequests
) : RecyclerView.Adapter<MyFriendRecyclerViewAdapter.ViewHolder>() {

    /**
     * This stays null until the first onCreateViewHolder; binding dereferences it with !!, so it
     * must be set by then.
     */
    var context: Context? = null

    private val mValues: SortedList<FriendContent.FriendItem> = SortedList(FriendContent.FriendItem::class.java, object : SortedListAdapterCallback<FriendContent.FriendItem>(this@MyFriendRecyclerViewAdapter) {
        override fun compare(o1: FriendContent.FriendItem, o2: FriendContent.FriendItem): Int {
            // Types sort in enum declaration order: ordinals 0 and 2 give -2, so the ordinal-0
            // item comes first. Within one type, the smaller date comes first. Equal type and date
            // return 0, and SortedList then uses areItemsTheSame to tell the entries apart.
            return if (o1.type != o2.type) {
                o1.type.ordinal - o2.type.ordinal
            } else  {
                o1.date.compareTo(o2.date)
            }
        }

        override fun areContentsTheSame(oldItem: FriendContent.FriendItem, newItem: FriendContent.FriendItem): Boolean {
            // A replacement with the same id and type counts as unchanged, so no rebind happens
            // even if name, team or stats differ.
            return oldItem.id == newItem.id && oldItem.type == newItem.type
        }

        override fun areItemsTheSame(item1: FriendContent.FriendItem, item2: FriendContent.FriendItem): Boolean {
            return item1 == item2
        }
    })


    /**
     * This single listener serves every row and reads the item from the view tag set during
     * binding.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            // Notify the listener that an item has been selected.
            mListener?.onItemClicked(v.tag as FriendContent.FriendItem)
        }
    }

    fun add(item: FriendContent.FriendItem) {
        mValues.add(item)
    }

    fun remove(position: Int): FriendContent.FriendItem? {
        // A position outside 0 until size returns null instead of removing anything.
        if (position < 0 || position >= mValues.size()) {
            return null
        }
        val item = mValues[position]
        mValues.remove(item)
        return item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_friend, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val item = mValues[i]
        // The background and body color are restored first because only ACTION_TYPE changes the
        // background and only INVITATION_TYPE changes the body color. Without this step, a
        // recycled row would keep the gray background or the orange text.
        holder.mView.background = holder.mDefaultBackground
        holder.mBodyView.setTextColor(holder.mDefaultBodyColors)
        when (item.type) {
            FriendContent.FriendItem.Type.ACTION_TYPE -> {
                // The action row shows fixed invite texts and hides the arrow and body. Its gray
                // background replaces the default that was just restored.
                holder.mImage.setImageDrawable(context!!.getDrawable(R.drawable.ic_add))
                holder.mTitle.text = context!!.getText(R.string.friends_invite)
                holder.mSubtitle.text = context!!.getText(R.string.friends_invite_benefit)
                holder.mArrow.visibility = View.GONE
                holder.mBodyView.visibility = View.GONE

                holder.mView.background = ColorDrawable(context!!.getColor(R.color.gray))
            }
            FriendContent.FriendItem.Type.FRIEND_TYPE -> {
                // The placeholder avatar is tinted with the background color, and the profile
                // image is then loaded over it.
                holder.mImage.imageTintList = ColorStateList.valueOf(holder.mImage.context.getColor(R.color.background))
                holder.mImage.setImageResource(R.drawable.ic_avatar)
                loadProfileImage(holder.mImage, item.id, requestManager)
                holder.mTitle.text = item.name
                holder.mSubtitle.text = item.team
                // The shooting percentage is rounded to a whole number, so 47.6 becomes 48, and is
                // formatted with consistency and quickness through the friends_stats pattern.
                holder.mBodyView.text = String.format(context!!.getString(R.string.friends_stats),
                    item.shotPerc.roundToInt(), item.consistency, item.quickness)
                holder.mBodyView.visibility = View.VISIBLE
                // Among the handled types, only friend rows show the arrow.
                holder.mArrow.visibility = View.VISIBLE
            }
            FriendContent.FriendItem.Type.NEARBY_TYPE -> {
                // Nearby rows keep the placeholder avatar, because loadProfileImage is not called
                // for this type.
                holder.mImage.imageTintList = ColorStateList.valueOf(holder.mImage.context.getColor(R.color.background))
                holder.mImage.setImageResource(R.drawable.ic_avatar)
                holder.mTitle.text = item.name
                holder.mSubtitle.text = item.team
                holder.mBodyView.text = context!!.getText(R.string.friends_invite_nearby)
                holder.mBodyView.visibility = View.VISIBLE
                holder.mArrow.visibility = View.GONE
            }
            FriendContent.FriendItem.Type.INVITATION_TYPE -> {
                holder.mImage.imageTintList = ColorStateList.valueOf(holder.mImage.context.getColor(R.color.background))
                holder.mImage.setImageResource(R.drawable.ic_avatar)
                loadProfileImage(holder.mImage, item.id, requestManager)
                holder.mTitle.text = item.name
                holder.mSubtitle.text = item.team
                holder.mBodyView.text = context!!.getText(R.string.friends_invite_swipe)
                // Only invitation rows color the body text orange.
                holder.mBodyView.setTextColor(ContextCompat.getColor(context!!, R.color.orange))
                holder.mBodyView.visibility = View.VISIBLE
                holder.mArrow.visibility = View.GONE
            }
            FriendContent.FriendItem.Type.INVITE_TYPE -> {
                // INVITE_TYPE rows show the placeholder avatar and the pending text without
                // loading a profile image.
                holder.mImage.imageTintList = ColorStateList.valueOf(holder.mImage.context.getColor(R.color.background))
                holder.mImage.setImageResource(R.drawable.ic_avatar)
                holder.mTitle.text = item.name
                holder.mSubtitle.text = item.team
                holder.mBodyView.text = context!!.getText(R.string.friends_invite_pending)
                holder.mBodyView.visibility = View.VISIBLE
                holder.mArrow.visibility = View.GONE
            }
            else -> {
            }
        }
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
        val mArrow: ImageView = mView.findViewById(R.id.arrow)
        // These defaults are captured from the freshly inflated layout, before any bind changes
        // it, so onBindViewHolder can restore them.
        val mDefaultBackground: Drawable? = mView.background
        val mDefaultBodyColors: ColorStateList = mBodyView.textColors

        override fun toString(): String {
            return super.toString() + " '" + mSubtitle.text + "'"
        }
    }

    fun at(position: Int): FriendContent.FriendItem {
        return mValues[position]
    }

    interface Listener {
        /**
         * The adapter always passes the non-null tagged item, including for the action row.
         */
        fun onItemClicked(item: FriendContent.FriendItem?)
    }

}
