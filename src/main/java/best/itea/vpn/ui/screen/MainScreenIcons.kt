/*
 * Draws the main screen's small icons and its animated background with Compose Canvas. PixelArt
 * turns rows of characters into a grid of square cells, coloured through a palette map, and the
 * shield and ping icons are fixed 12 by 12 grids passed to it. The stroked glyphs, except the
 * power glyph, place their points on a 24-unit design grid scaled by the canvas's smaller side.
 * MainBackground drives blob size, alpha and sideways drift from one infinite transition, then
 * repaints radial-gradient blobs over a light base fill on each frame.
 */
package best.itea.vpn.ui.screen

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.floor

/**
 * Colours for the pixel icons: the teal pair fills the shield and the blue pair fills the ping
 * icon.
 */
val PixelTeaTealDark = Color(0xFF0D4E4E)
val PixelTeaTeal = Color(0xFF00A09A)
val PixelBlueDark = Color(0xFF1E3A8A)
val PixelBlue = Color(0xFF2563EB)

/**
 * Rows must be non-empty, because maxOf throws on an empty list. Rows of unequal length are
 * allowed, and the grid width is the longest row.
 */
@Composable
fun PixelArt(rows: List<String>, palette: Map<Char, Color>, iconSize: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(iconSize)) {
        val w = rows.maxOf { it.length }
        val h = rows.size
        // The cell size is floored to whole pixels so the squares meet without seams. For example,
        // 26dp at density 2 is 52px, and 52/12 is 4.33, so each cell is 4px. The grid is then
        // 48px, and ox is floor(4/2), which is 2.
        val cell = floor(minOf(size.width / w, size.height / h)).coerceAtLeast(1f)
        val ox = floor((size.width - w * cell) / 2f)
        val oy = floor((size.height - h * cell) / 2f)
        for (y in rows.indices) for (x in rows[y].indices) {
            // Any character not in the palette, such as '.', is skipped and left transparent.
            val c = palette[rows[y][x]] ?: continue
            drawRect(c, topLeft = Offset(ox + x * cell, oy + y * cell), size = Size(cell, cell))
        }
    }
}

/**
 * 'o' is the outline and 'f' is the fill. The 'w' cells form a white tick shape inside the shield.
 */
@Composable
fun PixelShieldIcon(iconSize: Dp = 26.dp) = PixelArt(
    rows = listOf(
        "..oooooooo..", ".offffffffo.", ".offffffffo.",
        ".offffffwfo.", ".offfffwwfo.", ".ofwffwwffo.",
        ".ofwwwwfffo.", "..ofwwfffo..", "..offffffo..",
        "...offffo...", "....offo....", ".....oo.....",
    ),
    palette = mapOf('o' to PixelTeaTealDark, 'f' to PixelTeaTeal, 'w' to Color.White),
    iconSize = iconSize,
)

/**
 * Inside a dark frame, the 'p' cells trace a pulse line across a white field.
 */
@Composable
fun PixelPingIcon(iconSize: Dp = 26.dp) = PixelArt(
    rows = listOf(
        ".oooooooooo.", "owwwwwwwwwwo", "owwwpwwwwwwo",
        "owwwpwwwwwwo", "owwpwpwwwwwo", "owwpwpwwwwwo",
        "opppwpwwpppo", "owwwwwpwpwwo", "owwwwwpwpwwo",
        "owwwwwwpwwwo", "owwwwwwwwwwo", ".oooooooooo.",
    ),
    palette = mapOf('o' to PixelBlueDark, 'p' to PixelBlue, 'w' to Color.White),
    iconSize = iconSize,
)

// Power glyph — open arc with vertical bar
@Composable
fun PowerGlyph(color: Color, iconSize: Dp = 44.dp, strokeWidth: Dp = 3.6.dp) {
    Canvas(Modifier.size(iconSize)) {
        val sw = strokeWidth.toPx()
        // The full stroke width is taken off the radius so the round-capped stroke stays inside
        // the canvas. At 44px and 3.6px, r is 22 - 3.6, which is 18.4.
        val r = size.minDimension / 2f - sw
        val cx = center.x
        val cy = center.y
        // Открытая дуга с разрывом сверху
        drawArc(
            color = color,
            startAngle = -55f,
            sweepAngle = 290f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
        // Вертикальная палочка
        drawLine(
            color = color,
            start = Offset(cx, cy - r - sw * 0.4f),
            end = Offset(cx, cy - r * 0.15f),
            strokeWidth = sw,
            cap = StrokeCap.Round,
        )
    }
}

// Pencil glyph — outline.
@Composable
fun EditGlyph(color: Color, iconSize: Dp = 24.dp) {
    Canvas(Modifier.size(iconSize)) {
        // One design unit is the smaller side divided by 24. On a non-square canvas the glyph
        // stays square and sits in the top-left corner, not the centre.
        val sx = size.minDimension / 24f
        val s = Stroke(width = 2f * sx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Тело карандаша (квадрат с закруглёнными углами)
        val body = Path().apply {
            moveTo(11f * sx, 4f * sx)
            lineTo(6f * sx, 4f * sx)
            quadraticTo(4f * sx, 4f * sx, 4f * sx, 6f * sx)
            lineTo(4f * sx, 18f * sx)
            quadraticTo(4f * sx, 20f * sx, 6f * sx, 20f * sx)
            lineTo(18f * sx, 20f * sx)
            quadraticTo(20f * sx, 20f * sx, 20f * sx, 18f * sx)
            lineTo(20f * sx, 13f * sx)
        }
        drawPath(body, color, style = s)
        // Кончик
        val tip = Path().apply {
            moveTo(17.5f * sx, 3.5f * sx)
            lineTo(20.5f * sx, 6.5f * sx)
            lineTo(12f * sx, 15f * sx)
            lineTo(8.5f * sx, 15.5f * sx)
            lineTo(9f * sx, 12f * sx)
            close()
        }
        drawPath(tip, color, style = s)
    }
}

// Chevron-right.
@Composable
fun ChevronGlyph(color: Color, iconSize: Dp = 20.dp) {
    Canvas(Modifier.size(iconSize)) {
        val sx = size.minDimension / 24f
        // Three points and an open path give a right-pointing chevron whose apex is at the
        // vertical centre (16,12).
        val path = Path().apply {
            moveTo(9f * sx, 5f * sx)
            lineTo(16f * sx, 12f * sx)
            lineTo(9f * sx, 19f * sx)
        }
        drawPath(path, color, style = Stroke(width = 2.4f * sx, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// Lightning bolt.
@Composable
fun BoltGlyph(color: Color, iconSize: Dp = 24.dp) {
    Canvas(Modifier.size(iconSize)) {
        val sx = size.minDimension / 24f
        val path = Path().apply {
            // Форма молнии — единый контур из шести вершин
            moveTo(13f * sx, 2.5f * sx)
            lineTo(4.5f * sx, 13.5f * sx)
            lineTo(11.5f * sx, 13.5f * sx)
            lineTo(10.5f * sx, 21.5f * sx)
            lineTo(19.5f * sx, 10f * sx)
            lineTo(12.5f * sx, 10f * sx)
            close()
        }
        drawPath(path, color, style = Stroke(width = 1.8f * sx, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// Animated ambient orb background.
@Composable
fun MainBackground(modifier: Modifier = Modifier, dark: Boolean = true, intense: Boolean = false) {
    // The dark flag changes only the animation ranges, because the base fill and blob colours are
    // the same in both modes. With dark set to false, drift runs from 0 to 0, so the blobs do not
    // move sideways.
    val inf = rememberInfiniteTransition(label = "mainBackgroundAmbient")
    // p and p2 move in opposite directions over 3500ms and 4000ms. The blobs sized by each
    // therefore grow and shrink out of step.
    val p by inf.animateFloat(
        if (dark) 0.82f else 0.95f, if (dark) 1.25f else 1.05f,
        infiniteRepeatable(tween(3500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bgPulse1",
    )
    val p2 by inf.animateFloat(
        if (dark) 1.22f else 1.05f, if (dark) 0.80f else 0.95f,
        infiniteRepeatable(tween(4000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bgPulse2",
    )
    // Alpha-множитель для бликов
    val a by inf.animateFloat(
        if (dark) (if (intense) 0.50f else 0.38f) else 0.30f, 
        if (dark) (if (intense) 1.00f else 0.85f) else 0.40f,
        infiniteRepeatable(tween(3500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bgAlphaMultiplier",
    )
    // Дрейф бликов — позиция по X плавающая, создаёт перелив
    val drift by inf.animateFloat(
        if (dark) -0.06f else 0f, if (dark) 0.06f else 0f,
        infiniteRepeatable(tween(5500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bgDrift",
    )
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Each blob fills the whole canvas with a radial gradient, so outside radius r it adds
        // nothing. With intense dark mode at peak, a is 1.0. For maxAlpha 0.75 this gives 0.75 at
        // the centre, 0.4125 at 45% of r and 0 at the edge.
        fun blob(c: Color, cx: Float, cy: Float, r: Float, maxAlpha: Float) {
            val finalAlpha = (a * maxAlpha).coerceIn(0f, 1f)  // ограничиваем 0..1
            drawRect(
                brush = Brush.radialGradient(
                    0f to c.copy(alpha = finalAlpha),
                    0.45f to c.copy(alpha = finalAlpha * 0.55f),
                    1f to c.copy(alpha = 0f),
                    center = Offset(cx, cy), radius = r,
                ),
            )
        }
        // Светлый базовый цвет фона
        drawRect(Color(0xFFF8FAFC))

        // All six blobs sit near or below the bottom edge, and each later blob is painted over the
        // earlier ones. The left blobs shift with drift and the right ones shift against it. For
        // example, the violet blob's centre moves between 0.92w and 1.04w.
        blob(Color(0xFF93C5FD), w * (drift + 0.05f), h * 0.98f, w * 0.95f * p, 0.75f)           // Голубой
        blob(Color(0xFFBAE6FD), w * (drift + 0.00f), h * 0.82f, w * 0.65f * p2, 0.45f)          // Светло-голубой
        blob(Color(0xFFC4B5FD), w * (0.98f - drift), h * 0.95f, w * 0.95f * p2, 0.75f)          // Фиолетовый
        blob(Color(0xFFDDD6FE), w * (1.00f - drift), h * 0.80f, w * 0.60f * p, 0.40f)           // Лавандовый
        blob(Color(0xFFF5D0FE), w * (0.55f + drift * 0.5f), h * 1.02f, w * 0.52f * p, 0.55f)    // Светло-розовый
        blob(Color(0xFFA5B4FC), w * (0.45f - drift * 0.5f), h * 1.00f, w * 0.48f * p2, 0.50f)   // Сиреневый
    }
}
