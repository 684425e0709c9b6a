/*
 * Draws and measures text with a given Typeface, so measured widths match what is rendered,
 * optionally with fake bold.
 */
package com.miletor.basketball.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String, private val newType: Typeface, val isBold: Boolean) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0

        // These are the style bits the old typeface had and the new one lacks; for example, an old
        // ITALIC with a new NORMAL leaves ITALIC, which is then faked by skewing.
        val fake = oldStyle and tf.style.inv()
        paint.isFakeBoldText = isBold
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
