// Stand-in for landscapist-coil's CoilImage (com.github.skydoves:landscapist-coil), not served: it loads through landscapist-glide's GlideImage.
package com.skydoves.landscapist.coil

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/** Same image model, modifier and options as CoilImage takes; Glide does the loading. */
@Composable
fun CoilImage(
    imageModel: () -> Any?,
    modifier: Modifier = Modifier,
    imageOptions: ImageOptions = ImageOptions(),
) {
    GlideImage(
        imageModel = imageModel,
        modifier = modifier,
        imageOptions = imageOptions,
    )
}
