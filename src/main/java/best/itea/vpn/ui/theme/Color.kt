/*
 * Defines the app's palette as fully opaque ARGB constants, grouped by role: background, surface,
 * border, accent and text. Theme.kt maps a subset of them into the Material 3 light color scheme.
 */
package best.itea.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// ── 背景 ──────────────────────────────────────────────────────────────────────
val BgLight = Color(0xFFF8FAFC)        // 浅色页面背景
val BgDark = Color(0xFFF8FAFC)         // 与 BgLight 相同

// ── 表面 ──────────────────────────────────────────────────────────────────────
val SurfaceWhite = Color(0xFFFFFFFF)
/**
 * Same opaque white as SurfaceWhite, so a card does not differ from a plain surface by fill alone.
 */
val SurfaceCard = Color(0xFFFFFFFF)
val SurfaceDark = Color(0xFFF1F5F9)
/**
 * Same value as BgLight and BgDark, so a subtle surface blends into the page background.
 */
val SurfaceSubtle = Color(0xFFF8FAFC)
val SurfaceSelected = Color(0xFFEFF6FF)

// ── 边框 ──────────────────────────────────────────────────────────────────────
val BorderLight = Color(0xFFE2E8F0)
val BorderDark = Color(0xFFCBD5E1)
val BorderActive = Color(0xFF3B82F6)

// ── 强调 ──────────────────────────────────────────────────────────────────────
val AccentTea = Color(0xFF2563EB)   // 品牌主色
/**
 * The accents are all full alpha (0xFF), so none of them lets the background show through.
 */
val AccentConnected = Color(0xFF10B981)
val AccentAmber = Color(0xFFF59E0B)
val AccentError = Color(0xFFEF4444)
val AccentPurple = Color(0xFF8B5CF6)
val AccentCyan = Color(0xFF06B6D4)

// ── 文字 ──────────────────────────────────────────────────────────────────────
val TextPrimary = Color(0xFF0F172A)
val TextSecondary = Color(0xFF475569)
val TextMuted = Color(0xFF94A3B8)
