/*
 * Wraps composable content in a Material 3 theme built on one fixed light color scheme with a
 * green primary.
 */
package hr.valvidor.dalcamtrap.field.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF0B6E4F)

private val Scheme = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    secondary = Color(0xFF2F4858),
    background = Color(0xFFF4F7F5),
    surface = Color.White
)

@Composable
fun FieldTheme(content: @Composable () -> Unit) {
    // Only colors are overridden, so typography and shapes keep Material defaults.
    MaterialTheme(colorScheme = Scheme, content = content)
}
