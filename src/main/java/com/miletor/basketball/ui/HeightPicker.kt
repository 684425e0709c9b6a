/*
 * A frame holding two NumberPickers, for feet (3–7) and inches (0–11), that edit one shared
 * Height. The layout is inflated in onFinishInflate and init then sets the starting height and
 * listener. Each picker change rebuilds the Height from both pickers, writes it back to them and
 * reports it.
 */
package com.miletor.basketball.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.NumberPicker

import com.miletor.basketball.R

class HeightPicker : FrameLayout {

    internal var feet: NumberPicker? = null
    internal var inches: NumberPicker? = null
    /**
     * This must be set through init before any picker is changed, since the change listener reads
     * it.
     */
    internal lateinit var height: Height
    private var mCallback: OnHeightChangedListener? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private fun setHeight(feet: Int, inches: Int) {
        setHeight(Height(feet, inches))
    }

    private fun setHeight(height: Height) {
        this.height = height
    }

    private fun notifyHeightChanged() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
        mCallback?.onHeightChanged(this, getFeet(), getInches())
    }

    fun getFeet(): Int = height.feet()

    fun getInches(): Int = height.inches()

    private fun updatePickers() {
        feet!!.value = height.feet()
        inches!!.value = height.inches()
    }

    /**
     * This requires the pickers from onFinishInflate; the callback is stored after the pickers are
     * set, so these starting values are not reported to it.
     */
    fun init(feet: Int, inches: Int, callback: OnHeightChangedListener) {
        setHeight(feet, inches)
        updatePickers()
        mCallback = callback
    }

    override fun onFinishInflate() {
        inflate(context, R.layout.height_picker, this)

        feet = findViewById(R.id.feet)
        inches = findViewById(R.id.inches)

        setMinMax()
        startListening()
        super.onFinishInflate()
    }

    internal fun setMinMax() {
        feet!!.minValue = 3
        feet!!.maxValue = 7

        inches!!.minValue = 0
        inches!!.maxValue = 11
    }

    internal fun startListening() {
        val listener = NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
            val newHeight: Height
            // Only this view's two pickers are registered, so any other picker is treated as an
            // error.
            when (picker) {
                feet -> newHeight = Height(newVal, height.inches())
                inches -> newHeight = Height(height.feet(), newVal)
                else -> throw IllegalArgumentException()
            }
            setHeight(newHeight)
            // The pickers are resynchronised from the stored Height, which holds only whole
            // centimetres; 5' 11" is stored as 180 cm and reads back as 5' 11".
            updatePickers()
            notifyHeightChanged()
        }

        feet!!.setOnValueChangedListener(listener)
        inches!!.setOnValueChangedListener(listener)
    }

    interface OnHeightChangedListener {
        fun onHeightChanged(view: View, feet: Int, inches: Int)
    }
}
