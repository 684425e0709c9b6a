/*
 * Stores the latest report text, which may be null, in the holder that NextButtonAction checks.
 */
package com.miletor.basketball.redesign.ui.profile

import kotlin.jvm.internal.Ref

class ReportTextSetter(
    private val reportText: Ref.ObjectRef<String?>
) : (String?) -> Unit {

    override fun invoke(text: String?) {
        reportText.element = text
    }
}
