/*
 * Wraps content in Material 3 with a fixed light color scheme, and shrinks all dp-based sizes by
 * overriding LocalDensity. Only content inside TeaVpnTheme gets both effects.
 */
package best.itea.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// 全局 UI 缩放：通过等比例调低 LocalDensity，让所有 dp 尺寸同时缩小。
private const val UI_SCALE = 0.74f

/**
 * Roles that are not named here keep the Material 3 light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary          = AccentTea,
    onPrimary        = SurfaceWhite,
    secondary        = AccentConnected,
    onSecondary      = SurfaceWhite,
    tertiary         = AccentAmber,
    background       = BgLight,
    onBackground     = TextPrimary,
    surface          = SurfaceWhite,
    onSurface        = TextPrimary
)

@Composable
fun TeaVpnTheme(content: @Composable () -> Unit) {
    // Scales the enclosing density. For example, a density of 2.625 becomes about 1.94, so 100 dp
    // renders as roughly 194 px instead of 262.
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * UI_SCALE, base.fontScale),
    ) {
        MaterialTheme(colorScheme = LightColorScheme, content = content)
    }
}
