/*
 * Replaces the shared list of selected options, which NextButtonAction checks for emptiness and
 * maps to ids.
 */
package com.miletor.basketball.redesign.ui.profile

import kotlin.jvm.internal.Ref

class SelectedOptionsSetter(
    private val selectedOptions: Ref.ObjectRef<List<Option>>
) : (List<Option>) -> Unit {

    override fun invoke(options: List<Option>) {
        selectedOptions.element = options
    }
}
