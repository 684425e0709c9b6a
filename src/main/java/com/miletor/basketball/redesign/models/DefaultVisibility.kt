package com.miletor.basketball.redesign.models

import ck.e_2
import ck.g_2

class DefaultVisibility : ActionViewVisibility {

    /**
     * Emits true once, so the view is always visible.
     */
    override fun isVisible(): e_2<Boolean> {
        return g_2.t {
            emit(true)
        }
    }

}
