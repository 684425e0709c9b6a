/*
 * An EditText that drops its focus when Back is pressed, catching the key before the input method
 * handles it.
 */
package com.miletor.basketball.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("AppCompatCustomView")
class ClearFocusEditText : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            clearFocus()


        // The event is still handed on after clearing focus, so the input method closes as usual
        // and the return value is unchanged.
        return super.onKeyPreIme(keyCode, event)
    }
}
