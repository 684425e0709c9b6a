package com.miletor.shared.modules

import org.junit.Assert.assertEquals
import org.junit.Test

class MatrixMathTest {
    /** The calibrators' innerProduct goes to bilinearForm: the sum of the products, not the first product alone. */
    @Test
    fun bilinearFormOfTwoVectorsIsTheirInnerProduct() {
        assertEquals(32.0, MatrixMath.bilinearForm(doubleArrayOf(1.0, 2.0, 3.0), doubleArrayOf(4.0, 5.0, 6.0)), 1e-12)
    }
}
