/*
 * Draws a tuning gauge: a faint 120-degree background arc, then 21 radial ticks for values -10 to
 * 10 around a point just below the canvas centre. Each tick's length, width and colour depend on
 * whether it is the active tick, the centre tick or a major tick (every fifth). Only the active
 * tick takes a status colour.
 */
package com.quareto.gigtuner

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class TuningGaugeDrawLambda(private val activeTick: Int?, private val isGood: Boolean, private val isFarOff: Boolean) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) {
    val stroke = drawScope.run { 2.5f.dp.toPx() }
    // The arc is inset by 8% of the shorter side on every edge. On a 200×300 canvas that is 16px,
    // giving a 168×268 oval.
    val inset = drawScope.size.minDimension * 0.08f
    drawScope.drawArc(color = InstrumentColors.Text.copy(alpha = 0.20f), startAngle = 210f, sweepAngle = 120f, useCenter = false, topLeft = Offset(inset, inset), size = Size(drawScope.size.width - (inset * 2), drawScope.size.height - (inset * 2)), style = Stroke(width = stroke, cap = StrokeCap.Round))
    // The tick centre sits 3% of the height below the middle, so on a 300px-tall canvas it is at
    // y=159.
    val center = Offset(drawScope.size.width / 2, (drawScope.size.height / 2) + (drawScope.size.height * 0.03f))
    val radius = drawScope.size.minDimension * 0.42f
    // 21 ticks, 5.2 degrees apart, centred on the top of the dial
    (-10..10).forEach { tick ->
        val major = tick % 5 == 0
        val active = tick == activeTick
        // Canvas y grows downward, so 270 degrees points straight up. Tick -10 lands at 218
        // degrees and tick 10 at 322, a 104-degree span inside the arc's 210–330 range.
        val angle = Math.toRadians((270 + (tick * 5.2)))
        // Ticks extend inward from the radius by this length, so longer ticks reach nearer the
        // centre.
        val length = drawScope.run { if (active) 25.dp.toPx() else if (major) 19.dp.toPx() else 11.dp.toPx() }
        val outer = Offset(center.x + (kotlin.math.cos(angle).toFloat() * radius), center.y + (kotlin.math.sin(angle).toFloat() * radius))
        val inner = Offset(center.x + (kotlin.math.cos(angle).toFloat() * (radius - length)), center.y + (kotlin.math.sin(angle).toFloat() * (radius - length)))
        // isGood takes precedence over isFarOff. When activeTick is null or outside -10..10, no
        // tick is active.
        val color = if (active) {
            when {
                isGood -> InstrumentColors.Good
                isFarOff -> InstrumentColors.Error
                else -> InstrumentColors.Brass
            }
        } else InstrumentColors.Text.copy(alpha = if (tick == 0) 0.60f else if (major) 0.50f else 0.24f)
        drawScope.drawLine(color = color, start = inner, end = outer, strokeWidth = drawScope.run { if (active) 4.dp.toPx() else if (tick == 0) 2.5f.dp.toPx() else 1.5f.dp.toPx() }, cap = StrokeCap.Round)
      }
  }
}
