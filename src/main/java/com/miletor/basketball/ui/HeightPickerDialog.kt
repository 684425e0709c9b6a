/*
 * An alert dialog that shows a HeightPicker seeded from a height in centimetres. When OK is
 * pressed, it converts the picked feet and inches back to centimetres and writes them to the
 * signed-in player's Firestore document. The dialog is passed to the picker as its change listener
 * but ignores those calls.
 */
package com.miletor.basketball.ui

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.R

class HeightPickerDialog : AlertDialog, DialogInterface.OnClickListener,
    HeightPicker.OnHeightChangedListener {

    private val mHeightPicker: HeightPicker

    constructor(context: Context, height: Int) : this(context, 0, height)
    constructor(context: Context, theme: Int, height: Int) : super(context, theme) {
        val context = getContext()
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.profile_okay), this)
        setIcon(0)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_height_picker, null)
        setView(view)

        mHeightPicker = view.findViewById(R.id.heightPicker)

        val h = Height(height)
        mHeightPicker.init(h.feet(), h.inches(), this)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Clearing focus lets a picker commit a value still being typed into its text field before
        // the value is read.
        mHeightPicker.clearFocus()
        // Only whole-inch heights are kept: 181 cm opens as 5' 11" and is saved as 180.
        val map = mapOf("height" to Height(mHeightPicker.getFeet(), mHeightPicker.getInches()).inCm())
        // A signed-in user is required; a failed write is only logged, and the dialog does not
        // report it.
        val userId = FirebaseAuth.getInstance().currentUser!!.uid
        val userRef = FirebaseFirestore.getInstance().document("players/${userId}")
        userRef.update(map).addOnCompleteListener {
            if (!it.isSuccessful) {
                Log.w(TAG, "Failed to update $map", it.exception)
            }
        }
    }

    override fun onHeightChanged(view: View, feet: Int, inches: Int) {
    }

    companion object {
        private val TAG = HeightPickerDialog::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }
    }

    interface OnHeightSetListener {
        fun onHeightSet(picker: HeightPicker, feet: Int, inches: Int)
    }
}
