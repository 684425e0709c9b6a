/*
 * Holds a shared mutable list of practice steps, each a serializable record of an index, an
 * optional limit, location and type, and coordinates.
 */
package com.miletor.basketball.practiceeditor

import java.io.Serializable
import java.util.ArrayList

object PracticeStepContent {

    val ITEMS: MutableList<PracticeStep> = ArrayList()


    /**
     * A single step of a practice.
     */
    data class PracticeStep(val index: Int, var limit: Long?, var location: Long?, var type: Long?, var x: Double?, var y: Double?) : Serializable {

        // True once limit, location and type are all set; x and y may stay null.
        val isDone : Boolean
            get() = this.limit != null && this.location != null && this.type != null


        override fun toString(): String {
            return limit.toString() + " " + type.toString() + " from " + location.toString() + " (" + x.toString() + ", " + y.toString() + ")"
        }
    }
}
