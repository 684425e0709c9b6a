/*
 * A TextView that draws its text from the first occurrence of a divider string to the end at a
 * reduced relative size. Divider and scale come from layout attributes (defaulting to "%" and
 * 0.5), and the overridden setText rebuilds the span on every text change.
 */
package com.miletor.basketball.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.miletor.basketball.R

class CustomTextView : AppCompatTextView {

    var divider: String = "%"
    var scale: Float = 0.5f


    constructor(context: Context) : super(context)

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView)
        divider = attributes.getString(R.styleable.CustomTextView_small_divider) ?: divider
        scale = attributes.getFloat(R.styleable.CustomTextView_scale, 0.5f)
        // The superclass constructor already set the layout text before divider and scale were
        // read, so the text is set again to apply the span.
        setText(text)
        attributes.recycle()
    }

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView, defStyleAttr, 0)
        divider = attributes.getString(R.styleable.CustomTextView_small_divider) ?: divider
        scale = attributes.getFloat(R.styleable.CustomTextView_scale, 0.5f)
        setText(text)
        attributes.recycle()
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // The text is copied to a plain string, so any spans already on the incoming text are
        // dropped.
        val spannable = SpannableString(text?.toString() ?: "")

        // divider is not yet initialized while the superclass constructor calls setText
        if (spannable.length > 0 && this.divider != null) {
            var position = text!!.indexOf(this.divider)
            if (position >= 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    isAllCaps = false
                // With "75%" and scale 0.5 the divider sits at index 2, so only "%" is drawn at
                // half size.
                spannable.setSpan(RelativeSizeSpan(scale), position, spannable.length, 0)
            }
        }
        super.setText(spannable, type)
    }
}
