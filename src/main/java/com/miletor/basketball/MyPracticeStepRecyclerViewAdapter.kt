/*
 * Backs a step editor in which each row sets a step's amount in an EditText, picks its shot type
 * in a Spinner and draws its position on a court image. Edits are written straight into the
 * PracticeStep objects of the shared list. Each committed change goes through onItemChanged, which
 * adds a blank step once the last one is done. Because holders are recycled, binding first
 * detaches the old watcher and resets the image before attaching listeners that capture the
 * current item.
 */
package com.miletor.basketball

import android.content.Context
import android.graphics.Point
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.miletor.basketball.practiceeditor.PracticeStepContent
import kotlin.math.roundToInt
import unnamed.drawShotPoints

/**
 * [RecyclerView.Adapter] that can display a [PracticeStepContent.PracticeStep] and makes a call to the
 * specified [PracticeEditorFragment.OnListFragmentInteractionListener].
 */
class MyPracticeStepRecyclerViewAdapter(
    private val mValues: MutableList<PracticeStepContent.PracticeStep>,
    private val mListener: PracticeEditorFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyPracticeStepRecyclerViewAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    /**
     * A blank step is added only when the changed item is the last one and is done, so the list
     * grows one row at a time. For example, with steps indexed 0 to 2, finishing step 2 adds a
     * step with index 3 and notifies an insertion at position 3, which keeps each index equal to
     * its position.
     */
    fun onItemChanged(item: PracticeStepContent.PracticeStep) {
        if (item.index == mValues.size - 1 && item.isDone) {
            mValues.add(mValues.size, PracticeStepContent.PracticeStep(mValues.size, null, -1, null, null, null))
            notifyItemInserted(mValues.size - 1)
        }
    }

    internal lateinit var context: Context

    init {
        this.mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as PracticeStepContent.PracticeStep

            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_practicestep, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        val background = holder.mAmountBackground
        // Without this, every rebind of a recycled holder would stack another watcher on the same
        // EditText, and the setText calls below would fire the old ones.
        holder.mAmountWatcher?.let { holder.mAmount.removeTextChangedListener(it) }

        if (item.limit != null) {
            holder.mAmount.setText(item.limit.toString())
            holder.mAmount.background = background
        } else {
            holder.mAmount.setText("")
            holder.mAmount.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }

        // The amount is committed only when focus leaves the field. Text that is not a whole
        // number, such as empty text or 12a, is replaced by the stored limit rather than clearing
        // it.
        holder.mAmount.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val limit : Long? = holder.mAmount.text.toString().toLongOrNull()
                if (limit != null) {
                    item.limit = limit
                    onItemChanged(item)
                } else {
                    holder.mAmount.setText(item.limit?.toString() ?: "")
                }
            }
        }

        // This shows the original field background while there is text and a transparent one when
        // the field is empty, matching the state set above.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                        holder.mAmount.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                    } else {
                        holder.mAmount.background = background
                    }
                }
            override fun afterTextChanged(p0: Editable?) {}
        }
        holder.mAmount.addTextChangedListener(watcher)
        holder.mAmountWatcher = watcher

        // Clearing focus runs the focus listener above, which commits the amount before the
        // keyboard is hidden; returning true marks the action as handled.
        holder.mAmount.setOnEditorActionListener { v, _, _ ->
            holder.mAmount.clearFocus()

            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(v.windowToken, 0)

            true
        }

        val spinnerAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.practice_editor_shot_types_with_hint, android.R.layout.simple_spinner_item
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        holder.mType.adapter = spinnerAdapter
        holder.mType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the hint entry, so real types are shifted by one: position 3
                // stores type 2. Only a real choice calls onItemChanged.
                if (position == 0) {
                    (view as TextView?)?.setTextColor(context.getColor(R.color.gray))
                } else {
                    (view as TextView?)?.setTextColor(context.getColor(R.color.darkBlue))
                    item.type = position.toLong() - 1
                    onItemChanged(item)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        if (item.type != null) {
            // This reverses the shift used when selecting, so a stored type 2 selects position 3,
            // and a step with no type shows the hint.
            holder.mType.setSelection(item.type!!.toInt() + 1)
        } else {
            holder.mType.setSelection(0)
        }

        // The image is reset on every bind so that a recycled row does not keep the previous
        // step's point.
        holder.mHeatmap.setImageDrawable(context.getDrawable(R.drawable.court_fiba))
        if (item.x != null) {
            val x = item.x!!.toDouble()
            // The point can only be drawn once the image has a size, so drawing waits for the next
            // pre-draw pass; y must be set whenever x is.
            holder.mHeatmap.viewTreeObserver.addOnPreDrawListener(
                object: ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Remove after the first run so it doesn't fire forever
                        holder.mHeatmap.viewTreeObserver.removeOnPreDrawListener(this)

                        if (holder.mHeatmap.width > 0 && holder.mHeatmap.height > 0) {
                            // Coordinates are scaled by 100 and rounded, so an x of 0.254 becomes
                            // 25.
                            holder.mHeatmap.drawShotPoints(
                                listOf( Point((x * 100).roundToInt(), (item.y!! * 100).roundToInt()) ), 0.75f, context.getColor(R.color.orange)
                            )
                        }

                        return true
                    }
                }
            )
        }

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mAmount: EditText = mView.findViewById(R.id.step_amount)
        /**
         * This is captured when the holder is built, before any bind can replace it, so it can be
         * restored on later binds.
         */
        val mAmountBackground = mAmount.background
        var mAmountWatcher: TextWatcher? = null
        val mType: Spinner = mView.findViewById(R.id.step_type)
        val mHeatmap: ImageView = mView.findViewById(R.id.heatmap)

        override fun toString(): String {
            return super.toString() + " '" + mAmount.text + "'"
        }
    }
}
