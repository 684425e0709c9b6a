/*
 * Supplies Compose previews with one blank 400 by 400 ARGB_8888 bitmap, created anew on each read.
 */
package com.miletor.basketball.redesign.utils

import android.graphics.Bitmap
import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class BitmapProvider : PreviewParameterProvider<Bitmap> {
    override val values: Sequence<Bitmap>
        get() = sequenceOf(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
}
