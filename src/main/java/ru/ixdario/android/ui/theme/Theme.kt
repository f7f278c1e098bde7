/*
 * Defines the app's green-and-teal palette as shared colour constants and builds a light and a
 * dark Material 3 colour scheme from them. A theme wrapper picks one of the two schemes and
 * provides it to its content.
 */
package ru.ixdario.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These constants are top-level and public, so screens can use them directly, as RevokedScreen
 * does with ErrorRed. Such direct uses bypass the scheme and do not switch with dark mode.
 */
val EmeraldPrimary     = Color(0xFF0F7A5A)   // primary
val EmeraldPrimaryDark = Color(0xFF19A974)
val Mint               = Color(0xFFDDF5EA)
val BgLight            = Color(0xFFF5F8F6)
val SurfaceLight       = Color(0xFFFFFFFF)
val TextPrimary        = Color(0xFF16201C)
val TextSecondary      = Color(0xFF66736D)
val BgDark             = Color(0xFF101613)
val SurfaceDark        = Color(0xFF17201C)
val ErrorRed           = Color(0xFFD94B4B)
val WarningAmber       = Color(0xFFE6A23C)
val TealAccent         = Color(0xFF1E8E8A)

/**
 * Any role not set here falls back to the library's default light value.
 */
private val LightColors = lightColorScheme(
    primary = EmeraldPrimary, onPrimary = Color.White,
    primaryContainer = Mint, onPrimaryContainer = Color(0xFF0A4A36),
    secondary = TealAccent, onSecondary = Color.White,
    secondaryContainer = Color(0xFFD3EEEA), onSecondaryContainer = Color(0xFF0A4A3E),
    tertiary = WarningAmber,
    background = BgLight, onBackground = TextPrimary,
    surface = SurfaceLight, onSurface = TextPrimary,
    surfaceVariant = Color(0xFFE7ECE8), onSurfaceVariant = TextSecondary,
    error = ErrorRed, onError = Color.White,
    errorContainer = Color(0xFFFDE3E3), onErrorContainer = Color(0xFF7A1F1F),
    outline = Color(0xFF9AA69F),
)
/**
 * The dark scheme uses lighter accents, such as EmeraldPrimaryDark instead of EmeraldPrimary and a
 * paler error red, paired with dark on-colours for contrast.
 */
private val DarkColors = darkColorScheme(
    primary = EmeraldPrimaryDark, onPrimary = Color(0xFF00382A),
    primaryContainer = Color(0xFF0A4A36), onPrimaryContainer = Mint,
    secondary = Color(0xFF3FC6B8), onSecondary = Color(0xFF00382E),
    secondaryContainer = Color(0xFF1D4A42), onSecondaryContainer = Color(0xFFD3EEEA),
    tertiary = Color(0xFFF0B85A),
    background = BgDark, onBackground = Color(0xFFE5ECE8),
    surface = SurfaceDark, onSurface = Color(0xFFE5ECE8),
    surfaceVariant = Color(0xFF222B26), onSurfaceVariant = Color(0xFFA9B5AE),
    error = Color(0xFFF08080), onError = Color(0xFF3B0A0A),
    errorContainer = Color(0xFF6E2323), onErrorContainer = Color(0xFFFDE3E3),
    outline = Color(0xFF56635C),
)

@Composable
fun TelefoniaTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // darkTheme defaults to the system setting read during composition, and passing it explicitly
    // overrides that for the whole subtree.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
