/*
 * A TextView that keeps a group of other SizeAwareTextViews at its own text size, with the group
 * given as a typed array of view ids in the group attribute. onDraw notices when this view's size
 * changes. The default listener then finds the group once, searching from the top of the
 * hierarchy, and gives each member whose size differs this size as its only auto-size preset.
 */
package com.miletor.basketball.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewParent
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.miletor.basketball.R

import java.util.ArrayList

class SizeAwareTextView : AppCompatTextView {
    companion object {
        private val TAG: String = SizeAwareTextView::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }
    }

    interface OnTextSizeChangedListener {
        fun onTextSizeChanged(view:SizeAwareTextView, textSize:Float)
    }

    private var views:MutableList<SizeAwareTextView> = ArrayList()
    private var viewRefs: TypedArray? = null
    /**
     * This is initialised after the superclass constructor, so the size set from the layout is not
     * reported as a change.
     */
    private var lastTextSize:Float = textSize

    var onTextSizeChangedListener:OnTextSizeChangedListener? = object : OnTextSizeChangedListener {
        override fun onTextSizeChanged(view: SizeAwareTextView, textSize:Float) {
            resolveViews()
            for(sview in views) {
                if (view != sview && view.textSize != sview.textSize) {
                    // A single preset makes the other view's auto-size settle on exactly this
                    // pixel size; for example, 42.0px becomes the preset 42.
                    sview.setAutoSizeTextTypeUniformWithPresetSizes(intArrayOf(textSize.toInt()), TypedValue.COMPLEX_UNIT_PX)
                }
            }
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.SizeAwareTextView)

        val viewIds = attributes.getResourceId(R.styleable.SizeAwareTextView_group, 0)
        if (viewIds > 0) {
            viewRefs = resources.obtainTypedArray(viewIds)
        }

        attributes.recycle()
    }

    constructor(context:Context, attrs:AttributeSet, defStyleAttr:Int) : super(context, attrs, defStyleAttr) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.SizeAwareTextView)


        val viewIds = attributes.getResourceId(R.styleable.SizeAwareTextView_group, 0)
        if (viewIds > 0) {
            viewRefs = resources.obtainTypedArray(viewIds)
        }

        attributes.recycle()
    }


    override fun onDraw(canvas:Canvas) {
        super.onDraw(canvas)

        // The size is compared on each draw, so any change, including one made by auto-sizing, is
        // reported once per new value.
        if (lastTextSize != textSize) {
            lastTextSize = textSize
            val listener = onTextSizeChangedListener
            listener?.onTextSizeChanged(this, textSize)
        }
    }

    fun resolveViews() {
        viewRefs?.let{
            // walk up to the topmost view of the hierarchy
            var parent: ViewParent = this.parent
            // The view must be attached, which drawing implies; searching from the root finds
            // group members outside this view's own parent.
            while (parent.parent is View) {
                parent = parent.parent
            }

            val count = it.length()
            for(i in 0 until count) {
                val viewId = it.getResourceId(i, 0)
                val view:TextView? = (parent as View).findViewById(viewId)
                if (view == null) {
                    "Resource: $viewId not found at idx: $i"
                } else if (view !is SizeAwareTextView) {
                    "Resource: $viewId at idx $i is SizeAwareTextView"
                } else {
                    views.add(view)
                }
            }

            // The array is recycled and dropped after the first pass, so ids are resolved only
            // once, and views missing then are never added later.
            it.recycle()
            viewRefs = null
        }
    }
}
