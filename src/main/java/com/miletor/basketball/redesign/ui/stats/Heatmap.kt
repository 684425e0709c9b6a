package com.miletor.basketball.redesign.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R
import com.miletor.shared.model.Shot
import kotlin.math.cos
import kotlin.math.sin

// Half-court geometry of the court drawing, in metres, as the practice heatmaps draw it: the
// court is 15.12 wide and the basket sits in the middle, 1.575 from the baseline at the top.
private const val COURT_WIDTH = 15.12f
private const val COURT_LENGTH = 14f
private const val BASKET_FROM_BASELINE = 1.575f

/**
 * Where the shot was taken, in metres from the basket: x to the side, y away from the baseline.
 * Stored x and y win; otherwise the position follows from the distance and the direction (radians,
 * 0 straight out from the basket, ±π/2 along the baseline). Null when neither is known.
 */
val Shot.heatmapPosition: Offset?
    get() {
        val x = x
        val y = y
        if (x != null && y != null) return Offset(x.toFloat(), y.toFloat())
        val distance = distance ?: return null
        val direction = direction ?: return null
        return Offset((distance * sin(direction)).toFloat(), (distance * cos(direction)).toFloat())
    }

/**
 * The shots of a session drawn on the half court: makes in orange, misses in the dark text color.
 * Shots without a position are left out.
 */
@Composable
fun Heatmap(shots: List<Shot>) {
    val makeColor = colorResource(R.color.orange)
    val missColor = colorResource(R.color.darkGray)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(COURT_WIDTH / COURT_LENGTH)
            .clip(RoundedCornerShape(6.dp))
    ) {
        Image(
            painter = painterResource(R.drawable.court_fiba),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            val pixelsPerMetre = size.width / COURT_WIDTH
            shots.forEach { shot ->
                val position = shot.heatmapPosition ?: return@forEach
                drawCircle(
                    color = if (shot.make == true) makeColor else missColor,
                    radius = 0.3f * pixelsPerMetre,
                    center = Offset(
                        (COURT_WIDTH / 2 + position.x) * pixelsPerMetre,
                        (BASKET_FROM_BASELINE + position.y) * pixelsPerMetre
                    )
                )
            }
        }
    }
}

/**
 * A sample heatmap that shows what a calibrated basket gives: a spread of made and missed shots
 * around the key, drawn the same way as a session's heatmap.
 */
@Composable
fun HeatmapDemo() {
    val shots = remember {
        listOf(
            FakeShot("demo1", make = true, perfect = 1.0, distance = 2.0, direction = 0.0),
            FakeShot("demo2", make = false, perfect = 0.0, distance = 4.5, direction = -0.6),
            FakeShot("demo3", make = true, perfect = 0.0, distance = 4.5, direction = 0.6),
            FakeShot("demo4", make = true, perfect = 1.0, distance = 5.8, direction = 0.0),
            FakeShot("demo5", make = false, perfect = 0.0, distance = 6.75, direction = -1.2),
            FakeShot("demo6", make = true, perfect = 0.0, distance = 6.75, direction = 1.2),
            FakeShot("demo7", make = false, perfect = 0.0, distance = 3.0, direction = 1.5),
            FakeShot("demo8", make = true, perfect = 0.0, distance = 3.0, direction = -1.5),
        )
    }
    Heatmap(shots = shots)
}
