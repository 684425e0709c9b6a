/*
 * Builds a HeightPickerDialog from the int "value" argument, a height in centimetres, which must
 * be present.
 */
package com.miletor.basketball.ui

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class HeightPickerDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return HeightPickerDialog(context!!, arguments!!.get("value") as Int)
    }
}
