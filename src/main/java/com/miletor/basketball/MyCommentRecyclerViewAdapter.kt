package com.miletor.basketball

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.comment.CommentContent.CommentItem
import unnamed.formatSessionDate
import unnamed.loadProfileImage
import unnamed.shakeView
import java.util.Date

/**
 * [RecyclerView.Adapter] that shows the comments of a session, with the writer's picture, and
 * a last row for writing a new one. It reads the list CommentFragment keeps; the fragment calls
 * [remove] after taking a swiped comment out of that list.
 */
class MyCommentRecyclerViewAdapter(
    private val owner: String,
    private val sessionId: String,
    private val mValues: List<CommentItem>,
    private val mListener: CommentFragment.OnListFragmentInteractionListener?,
    private val requestManager: GlideRequests,
    private val context: Context
) : RecyclerView.Adapter<MyCommentRecyclerViewAdapter.ViewHolder>() {

    override fun getItemViewType(position: Int): Int = mValues[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == CommentItem.NEW_COMMENT_TYPE) {
            NewCommentViewHolder(inflater.inflate(R.layout.fragment_new_comment, parent, false) as ViewGroup)
        } else {
            CommentViewHolder(inflater.inflate(R.layout.fragment_comment, parent, false) as ViewGroup)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mValues[position])
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The item itself is already gone from the shared list; this only tells the list view.
     */
    fun remove(position: Int) {
        notifyItemRemoved(position)
    }

    abstract class ViewHolder(val mView: ViewGroup) : RecyclerView.ViewHolder(mView) {
        init {
            // The row layouts are plain containers; a row is as tall as its content.
            mView.layoutParams = mView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        }

        abstract fun bind(item: CommentItem)
    }

    inner class CommentViewHolder(view: ViewGroup) : ViewHolder(view) {
        private val mImage = ImageView(context)
        private val mDate = TextView(context)
        private val mContent = TextView(context)

        init {
            val padding = (15 * context.resources.displayMetrics.density).toInt()
            val size = (40 * context.resources.displayMetrics.density).toInt()
            mView.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(padding, padding / 2, padding, padding / 2)
                addView(mImage, LinearLayout.LayoutParams(size, size))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(padding, 0, 0, 0)
                    addView(mDate)
                    addView(mContent)
                })
            })
            mDate.setTextColor(context.getColor(R.color.darkGray))
            mContent.setTextColor(context.getColor(R.color.textColor))
        }

        override fun bind(item: CommentItem) {
            // The placeholder goes in first, so a recycled row never shows the previous writer.
            mImage.setImageResource(R.drawable.ic_avatar)
            loadProfileImage(mImage, item.author, requestManager)
            mDate.text = item.date.formatSessionDate(context)
            mContent.text = item.content
            mView.setOnClickListener { mListener?.onListFragmentInteraction(item) }
        }
    }

    inner class NewCommentViewHolder(view: ViewGroup) : ViewHolder(view) {
        private val mInput = EditText(context)
        private val mSend = Button(context)

        init {
            val padding = (15 * context.resources.displayMetrics.density).toInt()
            mView.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(padding, padding / 2, padding, padding / 2)
                addView(mInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(mSend)
            })
            mInput.hint = context.getString(R.string.new_comment_title)
            mSend.text = context.getString(R.string.comment_add)
        }

        override fun bind(item: CommentItem) {
            mSend.setOnClickListener { send() }
        }

        /**
         * The comment document and the session's reference to it are written in one transaction,
         * the mirror of the delete in CommentFragment. The snapshot listener there then rebuilds
         * the list, this row included.
         */
        private fun send() {
            val text = mInput.text.toString().trim()
            val author = FirebaseAuth.getInstance().currentUser?.uid
            if (text.isEmpty() || author == null) {
                mInput.shakeView()
                return
            }
            mSend.isEnabled = false
            val db = FirebaseFirestore.getInstance()
            val commentRef = db.collection("comments").document()
            val sessionRef = db.collection("sessions").document(sessionId)
            val date = Date().time
            db.runTransaction { transaction ->
                transaction.set(commentRef, mapOf(
                    "sessionKey" to sessionId,
                    "author" to author,
                    "date" to date,
                    "comment" to text
                ))
                transaction.update(sessionRef, "playerData.${owner}.comments.${commentRef.id}", date)
            }.addOnCompleteListener {
                mSend.isEnabled = true
                if (it.isSuccessful) {
                    mInput.text.clear()
                } else {
                    mView.shakeView()
                }
            }
        }
    }
}
