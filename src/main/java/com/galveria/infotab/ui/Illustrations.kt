/*
 * Draws the app's vector artwork with Compose Canvas: small stroked icons chosen by a Glyph value,
 * plus two larger decorative pictures. The glyphs and the braces picture are drawn in fixed design
 * units (a 24-unit grid and a 400-unit width) and mapped onto the real canvas with one uniform
 * scale transform. The doctor picture instead multiplies every coordinate by the canvas's shorter
 * side. Draw order matters throughout: later shapes paint over earlier ones, which is how shadows,
 * fills and the knobs over lines are built.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Renders one icon at 26dp square; because size follows the caller's modifier in the chain, a size
 * the caller already set wins over the 26dp.
 */
@Composable
fun LineGlyph(
    kind: Glyph,
    modifier: Modifier = Modifier,
    color: Color = teal,
) {
    Canvas(modifier = modifier.size(26.dp)) {
        // Glyphs are drawn on a 24x24 grid and scaled to the canvas
        val scale = size.minDimension / 24f
        // Scaling about the origin keeps grid (0,0) at the canvas's top-left corner. Stroke widths
        // inside are in grid units too, so at 26dp on a density of 2.0 (52px, scale about 2.17)
        // the 1.7 stroke becomes about 3.7px and grid point (12,12) lands at the centre.
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            // Stroke style shared by the glyphs that draw paths or outlined shapes; it matches the
            // width and cap used by line so both kinds of edge look alike.
            val stroke = Stroke(width = 1.7f, cap = StrokeCap.Round)
            when (kind) {
                Glyph.PLAY -> {
                    val path = Path().apply {
                        moveTo(8f, 4.5f)
                        lineTo(20f, 12f)
                        lineTo(8f, 19.5f)
                        // Closing the triangle makes the stroke draw the third side and join that
                        // corner, instead of leaving an open V.
                        close()
                    }
                    drawPath(path, color, style = stroke)
                }
                Glyph.DOCTOR -> {
                    drawCircle(color, 3.8f, Offset(12f, 6.8f), style = stroke)
                    val shoulders = Path().apply {
                        moveTo(4f, 21f)
                        // One cubic from (4,21) to (20,21), with both control points at y 10.5,
                        // bulges upward into a shoulder arc; it is left open, so only the curve is
                        // stroked.
                        cubicTo(4f, 10.5f, 20f, 10.5f, 20f, 21f)
                    }
                    drawPath(shoulders, color, style = stroke)
                    // A small plus centred at (12,17), sitting on the chest.
                    line(color, Offset(10f, 17f), Offset(14f, 17f))
                    line(color, Offset(12f, 15f), Offset(12f, 19f))
                }
                Glyph.PRICE -> {
                    // Outline running from (4,2.5) to (20,21.5), with three lines of different
                    // lengths inside it.
                    drawRoundRect(
                        color,
                        topLeft = Offset(4f, 2.5f),
                        size = Size(16f, 19f),
                        cornerRadius = CornerRadius(3f),
                        style = stroke,
                    )
                    line(color, Offset(8f, 7f), Offset(16f, 7f))
                    line(color, Offset(8f, 12f), Offset(13f, 12f))
                    line(color, Offset(8f, 17f), Offset(15f, 17f))
                }
                Glyph.INFO -> {
                    drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                    // Passing no style fills this circle, giving a solid dot above the bar.
                    drawCircle(color, 1f, Offset(12f, 7f))
                    line(color, Offset(12f, 11f), Offset(12f, 17f))
                }
                Glyph.ARROW, Glyph.BACK -> {
                    // The sign mirrors the drawing: for ARROW the shaft runs from x=4 to x=20 with
                    // the tip at 20, and for BACK dir is -1, so the tip moves to x=4 and the barbs
                    // start at x=10.
                    val dir = if (kind == Glyph.ARROW) 1 else -1
                    line(color, Offset(12f - dir * 8, 12f), Offset(12f + dir * 8, 12f))
                    line(color, Offset(12f + dir * 2, 6f), Offset(12f + dir * 8, 12f))
                    line(color, Offset(12f + dir * 2, 18f), Offset(12f + dir * 8, 12f))
                }
                Glyph.HOME -> {
                    val home = Path().apply {
                        // Each moveTo starts a new open subpath, so roof, walls with floor, and
                        // door are stroked in one call without being joined to each other.
                        moveTo(3f, 11f); lineTo(12f, 3f); lineTo(21f, 11f)
                        moveTo(5f, 10f); lineTo(5f, 21f); lineTo(19f, 21f); lineTo(19f, 10f)
                        moveTo(10f, 21f); lineTo(10f, 14f); lineTo(14f, 14f); lineTo(14f, 21f)
                    }
                    drawPath(home, color, style = stroke)
                }
                Glyph.CHECK -> {
                    val check = Path().apply {
                        moveTo(5f, 12f); lineTo(10f, 17f); lineTo(20f, 6f)
                    }
                    drawPath(check, color, style = stroke)
                }
                Glyph.SETTINGS -> {
                    line(color, Offset(3f, 6f), Offset(21f, 6f))
                    line(color, Offset(3f, 12f), Offset(21f, 12f))
                    line(color, Offset(3f, 18f), Offset(21f, 18f))
                    // Each knob is a white filled disc drawn after its track line and before its
                    // ring, so it hides the line under the knob. Drawing the disc after the ring
                    // would cover the inner half of the ring's stroke.
                    drawCircle(Color.White, 2.5f, Offset(8f, 6f))
                    drawCircle(color, 2.5f, Offset(8f, 6f), style = stroke)
                    drawCircle(Color.White, 2.5f, Offset(16f, 12f))
                    drawCircle(color, 2.5f, Offset(16f, 12f), style = stroke)
                    drawCircle(Color.White, 2.5f, Offset(8f, 18f))
                    drawCircle(color, 2.5f, Offset(8f, 18f), style = stroke)
                }
                Glyph.VIDEO -> {
                    drawRoundRect(
                        color,
                        topLeft = Offset(3f, 4f),
                        size = Size(18f, 16f),
                        cornerRadius = CornerRadius(3f),
                        style = stroke,
                    )
                    val tri = Path().apply {
                        moveTo(10f, 8f); lineTo(16f, 12f); lineTo(10f, 16f); close()
                    }
                    // The triangle is filled, unlike the stroked frame around it.
                    drawPath(tri, color)
                }
                Glyph.TOOTH -> {
                    val tooth = Path().apply {
                        // Six cubics trace the outline as mirror pairs around x=12: left crown,
                        // left root, notch up to (12,13), right root, right crown. The last curve
                        // ends on the start point, so no close() is needed.
                        moveTo(12f, 4f)
                        cubicTo(3f, -1f, 1f, 6f, 5f, 12f)
                        cubicTo(6f, 15f, 5f, 21f, 8f, 21f)
                        cubicTo(11f, 21f, 9.5f, 13f, 12f, 13f)
                        cubicTo(14.5f, 13f, 13f, 21f, 16f, 21f)
                        cubicTo(19f, 21f, 18f, 15f, 19f, 12f)
                        cubicTo(23f, 6f, 21f, -1f, 12f, 4f)
                    }
                    drawPath(tooth, color, style = stroke)
                }
            }
        }
    }
}

/**
 * Runs inside the caller's scale transform, so the 1.7 width is in grid units, the same as the
 * shared Stroke.
 */
private fun DrawScope.line(color: Color, from: Offset, to: Offset) {
    drawLine(color, from, to, strokeWidth = 1.7f, cap = StrokeCap.Round)
}

/**
 * aspectRatio sets height to width / 1.4, so the 400-unit design width gets about 286 units of
 * height. The content drawn here reaches down to about y 253.
 */
@Composable
fun BracesIllustration(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .aspectRatio(1.4f)
            .semantics { contentDescription = "Схематичная иллюстрация брекетов" },
    ) {
        // Artwork is laid out on a 400-unit-wide canvas and scaled to the actual width
        val baseW = 400f
        // Only the width sets the scale, because the fixed aspect ratio ties the height to it; a
        // canvas 280px wide gives scale 0.7.
        val scale = size.width / baseW
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            // Background discs and the translucent band come first so the jaw and teeth paint over
            // them.
            drawCircle(Color(0xFFC8EAE7), 112f, Offset(215f, 141f))
            drawCircle(Color(0xFFE3F4F9), 54f, Offset(334f, 71f))
            drawCircle(Color(0xFFBDDDEB), 10f, Offset(65f, 191f))
            drawCircle(Color.White.copy(alpha = 0.7f), 6f, Offset(317f, 229f))
            drawRoundRect(
                Color.White.copy(alpha = 0.42f),
                topLeft = Offset(40f, 92f),
                size = Size(331f, 131f),
                cornerRadius = CornerRadius(64f),
            )
            val jaw = Path().apply {
                moveTo(60f, 120f)
                cubicTo(112f, 72f, 292f, 70f, 346f, 120f)
                cubicTo(341f, 175f, 296f, 222f, 202f, 224f)
                cubicTo(103f, 223f, 66f, 177f, 60f, 120f)
                close()
            }
            drawPath(jaw, Color(0xFFF0BBBB))

            // Top-left corners of six teeth. The middle pair (indices 2 and 3) is widest and
            // tallest at 43x85. The 1..4 test is reached only after 2..3 fails, so it gives
            // indices 1 and 4 a height of 77, and the ends get 64.
            val centers = listOf(77f to 122f, 117f to 118f, 157f to 115f, 202f to 115f, 246f to 118f, 286f to 122f)
            centers.forEachIndexed { index, (x, y) ->
                val width = if (index in 2..3) 43f else 39f
                val height = if (index in 2..3) 85f else if (index in 1..4) 77f else 64f
                // A darker copy drawn 4 units lower, then the face on top, leaves a shadow edge
                // under each tooth. The gum strip is inset 5 on each side and ends 5 above the
                // face's bottom; for index 2 it spans y 190 to 195.
                drawRoundRect(
                    Color(0xFFCD9DA2),
                    topLeft = Offset(x, y + 4f),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(11f),
                )
                drawRoundRect(
                    Color(0xFFFFFFF9),
                    topLeft = Offset(x, y),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(11f),
                )
                drawRoundRect(
                    Color(0xFFE3ECED),
                    topLeft = Offset(x + 5f, y + height - 10f),
                    size = Size(width - 10f, 5f),
                    cornerRadius = CornerRadius(3f),
                )
            }

            // Drawn after the teeth, so the arc crosses over them.
            val smile = Path().apply {
                moveTo(88f, 153f)
                cubicTo(142f, 174f, 262f, 174f, 315f, 153f)
            }
            drawPath(smile, Color(0xFF839DA7), style = Stroke(width = 4.5f, cap = StrokeCap.Round))

            // Bracket heights follow the arch: 146 at the ends, 155 next in, 160 in the middle.
            // Each bracket starts 12 units in from its tooth's left edge.
            centers.forEachIndexed { index, (x, _) ->
                val y = when (index) {
                    0, 5 -> 146f
                    1, 4 -> 155f
                    else -> 160f
                }
                // Shadow 2 units lower, then the face, a wire line across its middle and a white
                // highlight near its top, in that order.
                drawRoundRect(
                    Color(0xFF658A98),
                    topLeft = Offset(x + 12f, y + 2f),
                    size = Size(17f, 19f),
                    cornerRadius = CornerRadius(4f),
                )
                drawRoundRect(
                    Color(0xFFB5D9DD),
                    topLeft = Offset(x + 12f, y),
                    size = Size(17f, 18f),
                    cornerRadius = CornerRadius(4f),
                )
                drawLine(
                    Color(0xFF4E8D99),
                    start = Offset(x + 15f, y + 9f),
                    end = Offset(x + 26f, y + 9f),
                    strokeWidth = 2f,
                )
                drawLine(
                    Color.White,
                    start = Offset(x + 16f, y + 4f),
                    end = Offset(x + 23f, y + 4f),
                    strokeWidth = 2f,
                    cap = StrokeCap.Round,
                )
            }

            // Local helper that uses the enclosing DrawScope. It draws a plus with arms of length
            // radius, and the positional 2.5f is the stroke width.
            fun sparkle(center: Offset, radius: Float) {
                drawLine(Color(0xFF4C9B9E), Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), 2.5f, cap = StrokeCap.Round)
                drawLine(Color(0xFF4C9B9E), Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), 2.5f, cap = StrokeCap.Round)
            }
            sparkle(Offset(78f, 81f), 9f)
            sparkle(Offset(337f, 191f), 6f)
        }
    }
}

@Composable
fun DoctorIllustration(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .semantics { contentDescription = "Условный силуэт, фотография врача пока не добавлена" },
    ) {
        // Every size is a fraction of the shorter side, so the picture scales without a transform.
        // The head's x comes from center.x and the other x positions from minSide, which line up
        // because the modifier keeps the canvas square.
        val minSide = size.minDimension
        // A radius of 0.48 leaves a 2% margin; on a 200px canvas that is radius 96.
        drawCircle(paleBlue, radius = minSide * 0.48f, center = center)
        drawCircle(
            Color(0xFFC9DEE9),
            radius = minSide * 0.155f,
            center = Offset(center.x, minSide * 0.34f),
        )
        // Body oval spanning 0.23 to 0.77 across and 0.53 to 0.85 down, just under the head
        // circle.
        drawOval(
            Color(0xFFC9DEE9),
            topLeft = Offset(minSide * 0.23f, minSide * 0.53f),
            size = Size(minSide * 0.54f, minSide * 0.32f),
        )
        // Badge disc with a teal plus: on a 200px canvas, radius 22 at (152,148), arms reaching
        // 10px out and a stroke of 3.4px.
        drawCircle(Color.White, radius = minSide * 0.11f, center = Offset(minSide * 0.76f, minSide * 0.74f))
        drawLine(teal, Offset(minSide * 0.76f, minSide * 0.69f), Offset(minSide * 0.76f, minSide * 0.79f), minSide * 0.017f, cap = StrokeCap.Round)
        drawLine(teal, Offset(minSide * 0.71f, minSide * 0.74f), Offset(minSide * 0.81f, minSide * 0.74f), minSide * 0.017f, cap = StrokeCap.Round)
    }
}
