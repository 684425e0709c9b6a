/*
 * View factory that inflates the height picker dialog layout with no parent and attachToRoot
 * false, so the returned view is not attached to any parent.
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miletor.basketball.R

internal object InflateHeightPicker : (Context) -> View {
	override fun invoke(context: Context) = LayoutInflater.from(context)
		.inflate(R.layout.dialog_height_picker, null, false)
}
