package app.obvelor.ui

import androidx.compose.ui.graphics.Color

/** The app's only colours. bg and accent are the same as R.color.bg and R.color.accent. */
object Palette {
    val bg = Color(0xFF0F1020)
    val card = Color(0xFF1B1D33)
    val cardHi = Color(0xFF2C2F50)
    val text = Color(0xFFF4F4FA)
    val text2 = Color(0xFFA9ABC6)
    val accent = Color(0xFF8B5CF6)
    val warn = Color(0xFFF5A524)
    val danger = Color(0xFFEF4444)
    val success = Color(0xFF22C55E)
}
